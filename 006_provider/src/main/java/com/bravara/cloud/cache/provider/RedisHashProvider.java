/*
 * Maps a whole cache onto one Redis hash through RedisHashCache. Each cache key is a field of the
 * hash named hashKey, values are stored as JSON, and typed reads decode them as clazz. keys, clear
 * and prefix removal act on that hash alone, so several providers can share one Redis database
 * under different hash keys. Loading the data in sync() is left to each subclass.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.IDataCache;
import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 以一个 Redis 哈希为存储的数据缓存
 * <p>
 * Entries are the fields of the hash named hashKey, read as T (the type argument a subclass
 * gives, e.g. {@code extends RedisHashProvider<LfDatabase>}). Subclasses load the data in sync().
 */
public abstract class RedisHashProvider<T> implements IDataCache {
    /**
     * Resolved from getClass(), so it comes from the concrete subclass's type argument; every
     * typed read below decodes fields as this class.
     */
    protected final Class<T> clazz = ReflectionKit.getClassGenricType(getClass());
    private final RedisHashCache<T> redisHashCache;
    private final String hashKey;

    public RedisHashProvider(RedisTemplate redisTemplate, String hashKey) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
        this.hashKey = hashKey;
    }

    @Override
    public <V> Map<String, V> get() {
        return CastUtils.cast(redisHashCache.get(hashKey, clazz));
    }

    @Override
    public <V> V get(String key) {
        return CastUtils.cast(redisHashCache.get(hashKey, key, clazz));
    }

    @Override
    public void put(String key, Object value) {
        redisHashCache.put(hashKey, key, value);
    }

    /**
     * timeout in milliseconds; the TTL applies to the whole hash
     */
    @Override
    public void put(String key, Object value, long timeout) {
        put(key, value, timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void put(String key, Object value, long timeout, TimeUnit timeUnit) {
        redisHashCache.put(hashKey, key, value, timeout, timeUnit);
    }

    @Override
    public boolean has(String key) {
        return redisHashCache.has(hashKey, key);
    }

    @Override
    public void remove(String key) {
        redisHashCache.remove(hashKey, key);
    }

    @Override
    public void removeByPrefix(String keyPrefix) {
        // Reads all field names first, then deletes each match as a separate field removal; an
        // empty prefix matches and removes every field.
        keys().stream().filter(key -> key.startsWith(keyPrefix)).forEach(this::remove);
    }

    @Override
    public void clear() {
        // Deletes the hash key itself, removing every field at once together with any TTL.
        redisHashCache.clear(hashKey);
    }

    @Override
    public Set<String> keys() {
        return redisHashCache.keys(hashKey);
    }

    @Override
    public <V> List<V> getList(String key) {
        return CastUtils.cast(redisHashCache.getList(hashKey, key, clazz));
    }

    @Override
    public <V> Map<String, V> getMap(String key) {
        // Unlike get(key), this reads the field as plain JSON rather than as clazz, so an object
        // value arrives as a map before conversion.
        return JSON.object2Map(redisHashCache.get(hashKey, key));
    }
}
