package com.bravara.cloud.cache.provider;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.json.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis 哈希缓存
 * <p>
 * Each value is kept as a JSON string in the field of the hash named by key. A TTL applies to the
 * whole hash, because Redis expires keys, not fields.
 */
public class RedisHashCache<T> {
    private final RedisTemplate<String, ?> redisTemplate;
    private final HashOperations<String, String, String> hashOperations;

    public RedisHashCache(RedisTemplate redisTemplate) {
        this.redisTemplate = CastUtils.cast(redisTemplate);
        this.hashOperations = this.redisTemplate.opsForHash();
    }

    /**
     * All fields of the hash, each value read as plain JSON (objects become maps).
     */
    public Map<String, T> get(String key) {
        return get(key, CastUtils.<Class<T>>cast(Object.class));
    }

    /**
     * All fields of the hash, each value read as clazz.
     */
    public Map<String, T> get(String key, Class<T> clazz) {
        Map<String, T> result = new LinkedHashMap<>();
        hashOperations.entries(key).forEach((field, value) -> result.put(field, JSON.json2pojo(value, clazz)));
        return result;
    }

    public T get(String key, String field) {
        return CastUtils.cast(JSON.json2pojo(hashOperations.get(key, field), Object.class));
    }

    public T get(String key, String field, Class<T> clazz) {
        return JSON.json2pojo(hashOperations.get(key, field), clazz);
    }

    /**
     * A field holding a JSON array, read as a list of clazz; a missing field gives an empty list.
     */
    public List<T> getList(String key, String field, Class<T> clazz) {
        return JSON.json2list(hashOperations.get(key, field), clazz);
    }

    public boolean has(String key, String field) {
        return hashOperations.hasKey(key, field);
    }

    public Set<String> keys(String key) {
        return hashOperations.keys(key);
    }

    public void put(String key, String field, Object value) {
        hashOperations.put(key, field, JSON.obj2json(value));
    }

    /**
     * Stores the field and sets the TTL of the whole hash.
     */
    public void put(String key, Object field, Object value, long timeout, TimeUnit unit) {
        put(key, String.valueOf(field), value);
        redisTemplate.expire(key, timeout, unit);
    }

    public void remove(String key, String field) {
        hashOperations.delete(key, field);
    }

    public void clear(String key) {
        redisTemplate.delete(key);
    }
}
