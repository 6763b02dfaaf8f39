package com.melnelor.bdf.spring.common.cache.julia;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

public class JuliaCacheManagerTest {

    private Cache node(String prefix, boolean clearWhenCreateCache) {
        JedisConnectionFactory factory = new JedisConnectionFactory();
        factory.afterPropertiesSet();
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.afterPropertiesSet();
        JuliaCacheManager manager = new JuliaCacheManager(template, new CleanCacheMessageSender(template, "julia"));
        manager.setGlobalKeyPrefix(prefix);
        manager.setClearWhenCreateCache(clearWhenCreateCache);
        return manager.getCache("users");
    }

    @Test
    public void sharesThroughRedisAndClearsOnCreate() {
        node("test", true).put("u1", "Ann");
        assertEquals("Ann", node("test:", false).get("u1").get());
        assertNull(node("test", true).get("u1"));
    }
}
