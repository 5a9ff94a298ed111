/*
 * Treats every key of the connected Redis database as a cache entry, reading and writing through
 * the template's value operations and its value serializer. The whole-cache calls get(), clear and
 * keys start from a KEYS "*" lookup, and removeByPrefix starts from a KEYS pattern.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.ICache;
import com.bravara.cloud.kit.CastUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis 缓存: 每个缓存项是一个 Redis key, 值由模板的值序列化器写入
 */
public class RedisProvider implements ICache {
    private final RedisTemplate<String, Object> redisTemplate;

    public RedisProvider(RedisTemplate redisTemplate) {
        this.redisTemplate = CastUtils.cast(redisTemplate);
    }

    @Override
    public <T> Map<String, T> get() {
        Map<String, T> result = new LinkedHashMap<>();
        // Issues one GET per key after the KEYS call, so a key that expires in between is stored
        // with a null value.
        keys().forEach(key -> result.put(key, get(key)));
        return result;
    }

    @Override
    public <T> T get(String key) {
        return CastUtils.cast(redisTemplate.opsForValue().get(key));
    }

    @Override
    public void put(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    /**
     * timeout in milliseconds, as in DefaultCacheProvider
     */
    @Override
    public void put(String key, Object value, long timeout) {
        put(key, value, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void put(String key, Object value, long timeout, TimeUnit timeUnit) {
        redisTemplate.opsForValue().set(key, value, timeout, timeUnit);
    }

    @Override
    public boolean has(String key) {
        // hasKey returns a Boolean that may be null; comparing with TRUE maps that case to false.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    @Override
    public void remove(String key) {
        redisTemplate.delete(key);
    }

    @Override
    public void removeByPrefix(String keyPrefix) {
        // The prefix becomes a glob pattern, so *, ? or [ inside it act as wildcards; e.g. prefix
        // "user:" deletes user:1 and user:2.
        redisTemplate.delete(redisTemplate.keys(keyPrefix + "*"));
    }

    /**
     * Deletes every key of the Redis database the template is connected to.
     */
    @Override
    public void clear() {
        redisTemplate.delete(keys());
    }

    @Override
    public Set<String> keys() {
        return redisTemplate.keys("*");
    }
}
