/*
 * A two-level cache. Reads try an in-process ConcurrentMapCache first, then fall back to Redis and
 * copy any hit locally. Writes, evictions and clears change both levels and then broadcast a
 * cleanup message so that other instances drop their local copies. clearLocal applies such a
 * message to this instance's local map only.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import java.util.UUID;

import org.springframework.cache.concurrent.ConcurrentMapCache;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 二级缓存: 本地缓存在前, Redis 在后
 */
public class JuliaCache extends RedisCache {

    /**
     * A random id per instance, sent with each message so that clearLocal can skip this instance's
     * own broadcasts.
     */
    private final String guid = UUID.randomUUID().toString();

    private final ConcurrentMapCache localCache;

    private final CleanCacheMessageSender messageSender;

    public JuliaCache(String name, byte[] prefix, RedisTemplate<Object, Object> template, long expiration, boolean allowNullValues, CleanCacheMessageSender messageSender) {
        super(name, prefix, template, expiration, allowNullValues);
        this.localCache = new ConcurrentMapCache(name, allowNullValues);
        this.messageSender = messageSender;
    }

    @Override
    public ValueWrapper get(Object key) {
        ValueWrapper value = localCache.get(key);
        if (value == null) {
            value = super.get(key);
            if (value != null) {
                // Stores the unwrapped value, so the local map wraps it again on later reads.
                localCache.put(key, value.get());
            }
        }
        return value;
    }

    @Override
    public void put(Object key, Object value) {
        super.put(key, value);
        localCache.put(key, value);
        // The broadcast follows both writes, so a receiver that evicts and then reads gets the new
        // value from Redis.
        messageSender.send(guid, getName(), key);
    }

    @Override
    public void evict(Object key) {
        super.evict(key);
        localCache.evict(key);
        messageSender.send(guid, getName(), key);
    }

    @Override
    public void clear() {
        super.clear();
        localCache.clear();
        messageSender.send(guid, getName(), null);
    }

    /**
     * 清理本地缓存, 忽略本缓存自己发出的消息
     */
    public void clearLocal(String sourceCacheGuid, Object key) {
        // Messages from this instance are ignored because put, evict or clear has already updated
        // its local map.
        if (guid.equals(sourceCacheGuid)) {
            return;
        }
        if (key == null) {
            localCache.clear();
        } else {
            localCache.evict(key);
        }
    }
}
