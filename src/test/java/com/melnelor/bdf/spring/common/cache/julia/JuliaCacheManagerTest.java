/*
 * Integration tests that build separate cache nodes against a Redis server at the
 * JedisConnectionFactory defaults. Each node has its own manager and listener container on the
 * "julia" channel. The tests check that values are shared through Redis, that clearing on create
 * empties the cache, and that writes on one node invalidate another node's local copy.
 */
package com.melnelor.bdf.spring.common.cache.julia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

public class JuliaCacheManagerTest {

    /**
     * Each call opens new connections and a new listener, so nodes share nothing except Redis.
     */
    private Cache node(String prefix, boolean clearWhenCreateCache) {
        JedisConnectionFactory factory = new JedisConnectionFactory();
        factory.afterPropertiesSet();
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.afterPropertiesSet();
        JuliaCacheManager manager = new JuliaCacheManager(template, new CleanCacheMessageSender(template, "julia"));
        manager.setGlobalKeyPrefix(prefix);
        manager.setClearWhenCreateCache(clearWhenCreateCache);
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(factory);
        container.addMessageListener(manager, new ChannelTopic("julia"));
        container.afterPropertiesSet();
        container.start();
        return manager.getCache("users");
    }

    @Test
    public void sharesThroughRedisAndClearsOnCreate() {
        node("test", true).put("u1", "Ann");
        // Expects the prefix "test:" to reach the same Redis entry as "test".
        assertEquals("Ann", node("test:", false).get("u1").get());
        // A third node created with clearing enabled is expected to find no value for u1.
        assertNull(node("test", true).get("u1"));
    }

    @Test
    public void otherNodesDropTheirLocalCopy() throws Exception {
        Cache a = node("test", true);
        Cache b = node("test", false);
        a.put("u1", "Ann");
        // This read loads Ann into b's local map, so the later checks rely on invalidation rather
        // than on Redis alone.
        assertEquals("Ann", b.get("u1").get());
        a.put("u1", "Bob");
        // The sleep gives the pub/sub message time to reach b; without it, b could still return
        // its stale local Ann.
        Thread.sleep(300);
        assertEquals("Bob", b.get("u1").get());
        a.evict("u1");
        Thread.sleep(300);
        assertNull(b.get("u1"));
    }
}
