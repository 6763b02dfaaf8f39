/*
 * Publishes a local-cache cleanup message on one Redis channel; the payload is an array of sender
 * guid, cache name and key, encoded by the template's value serializer.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 发布清理本地缓存的消息
 */
public class CleanCacheMessageSender {

    private final RedisTemplate<Object, Object> redisTemplate;

    /**
     * Listeners must subscribe to this same channel to receive the messages.
     */
    private final String channelName;

    public CleanCacheMessageSender(RedisTemplate<Object, Object> redisTemplate, String channelName) {
        this.redisTemplate = redisTemplate;
        this.channelName = channelName;
    }

    // key 为 null 时清理整个缓存
    public void send(String sourceCacheGuid, String cacheName, Object key) {
        redisTemplate.convertAndSend(channelName, new Object[]{sourceCacheGuid, cacheName, key});
    }
}
