/*
 * Builds two-level caches backed by Redis, and clears a cache's local entries when a clean message
 * arrives on a Redis channel. createCache gives each JuliaCache the shared template, its computed
 * expiration, the null-value flag and the message sender, and may clear the cache as it is
 * created. Incoming messages are deserialized into source cache id, cache name and key, then
 * routed through clearLocal to the matching cache.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;

/**
 *
 * 二级缓存 CacheManage
 */
public class JuliaCacheManager extends RedisCacheManager implements MessageListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    // 用于拼装缓存key
    private static String KEY_SEPARATOR = ":";

    private RedisTemplate<Object, Object> redisTemplate;
    // 全局缓存前缀
    private String globalKeyPrefix = null;

    private boolean clearWhenCreateCache = true;

    private boolean cacheNullValues;

    private String clearLocalCacheChannelName;

    private CleanCacheMessageSender messageSender;

    public JuliaCacheManager(RedisTemplate<Object, Object> template,CleanCacheMessageSender messageSender) {
        super(template);
        // With prefixing on, createCache always passes a prefix built from the global prefix and
        // cache name rather than null.
        setUsePrefix(true);
        this.redisTemplate = template;
        this.messageSender = messageSender;
    }

    @Override
    protected JuliaCache createCache(String cacheName) {
        logger.info("create Julia two level cache instance [{}]", cacheName);
        long expiration = computeExpiration(cacheName);
        JuliaCache cache = new JuliaCache(cacheName, (isUsePrefix() ? getCachePrefix().prefix(getCacheKeyPrefix(cacheName)) : null), redisTemplate, expiration, cacheNullValues,messageSender);
        // The setter must be called before a cache is first created to keep clear from running on
        // it.
        if(clearWhenCreateCache){
            cache.clear();
        }
        return cache;
    }



    /**
     * 清理本地缓存
     * @param sourceCacheGuid 产生该消息的节点缓存ID
     * @param targetCacheName 需要清理到缓存name
     * @param key 需要清理到key
     */
    public void clearLocal(String sourceCacheGuid,String targetCacheName, Object key) {
        // Names not yet created in this manager give null, so the message is ignored.
        Cache cache = lookupCache(targetCacheName);
        if (cache != null) {
            ((JuliaCache) cache).clearLocal(sourceCacheGuid,key);
        }
    }


    @Override
    public void onMessage(Message message, byte[] pattern) {
        // The body must be a three-element Object array whose first two elements are Strings, or
        // the casts and indexing throw.
        Object[] body = (Object[]) redisTemplate.getValueSerializer().deserialize(message.getBody());
        clearLocal((String) body[0], (String) body[1], body[2]);
    }

    /**
     * 获取带全局前缀的key.
     */
    private String getCacheKeyPrefix(String cacheName) {
        if (this.globalKeyPrefix == null) {
            return cacheName;
        }
        String tmpKeyPrefix = this.globalKeyPrefix.trim();
        if (tmpKeyPrefix.length() == 0) {
            return cacheName;
        }
        // For example " app " trims to "app" and gives "app:users"; "app:" gives "app:users" with
        // no doubled separator.
        return (tmpKeyPrefix.endsWith(KEY_SEPARATOR) ? tmpKeyPrefix : tmpKeyPrefix + KEY_SEPARATOR) + cacheName;
    }

    public void setGlobalKeyPrefix(String globalKeyPrefix) {
        this.globalKeyPrefix = globalKeyPrefix;
    }

    public void setClearWhenCreateCache(boolean clearWhenCreateCache) {
        this.clearWhenCreateCache = clearWhenCreateCache;
    }
}
