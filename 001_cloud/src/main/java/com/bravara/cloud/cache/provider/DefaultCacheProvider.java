/*
 * In-memory key-value cache with optional per-key expiry, kept in three HashMaps that share the
 * same keys: data holds values, expires holds each lifetime in milliseconds and lasts holds the
 * time of the last put. Expiry is lazy: only get(key) checks it, through filterExpire, and drops a
 * stale entry; has, keys and get() read data directly, so an expired entry still shows there until
 * it is read or removed.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.ICache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 描述: 默认缓存接口实现 <br>
 */
public class DefaultCacheProvider implements ICache {
    protected Map<String, Object> data = new HashMap<>();
    private Map<String, Long> expires = new HashMap<>();
    private Map<String, Long> lasts = new HashMap<>();

    /**
     * Returns obj unchanged unless the key has a positive lifetime that has already passed; then
     * it removes the key from all three maps and returns null. For example, put with 5000 ms at
     * time 1000 and read at 7000: 6000 > 5000, so the result is null.
     */
    protected Object filterExpire(Object obj, String key) {
        return Optional.ofNullable(obj)
                .filter(v -> Objects.nonNull(expires.get(key)))
                .filter(v -> Objects.nonNull(lasts.get(key)))
                .filter(v -> expires.get(key) > 0)
                .filter(v -> (System.currentTimeMillis() - lasts.get(key)) > expires.get(key))
                .map(v -> {
                    v = null;
                    remove(key);
                    return v;
                })
                .orElse(obj);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> get() {
        return (Map<String, T>) data;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        return (T) filterExpire(data.get(key), key);
    }

    @Override
    public void put(String key, Object value) {
        // A lifetime of -1 fails the > 0 check in filterExpire, so such an entry never expires.
        put(key, value, -1);
    }

    @Override
    public void put(String key, Object value, long expireTime) {
        data.put(key, value);
        expires.put(key, expireTime);
        lasts.put(key, System.currentTimeMillis());
    }

    @Override
    public void put(String key, Object value, long expireTime, TimeUnit timeUnit) {
        // Converts the lifetime to milliseconds, e.g. 2 MINUTES becomes 120000; MILLISECONDS has
        // no case and is kept as given.
        switch (timeUnit) {
            case DAYS:
                expireTime = expireTime * 86400000L;
                break;
            case HOURS:
                expireTime = expireTime * 3600000L;
                break;
            case MINUTES:
                expireTime = expireTime * 60000L;
                break;
            case SECONDS:
                expireTime = expireTime * 1000L;
                break;
            case MICROSECONDS:
                expireTime = expireTime * 0L;
                break;
            case NANOSECONDS:
                expireTime = expireTime * 0L;
                break;
        }
        put(key, value, expireTime);
    }

    @Override
    public Set<String> keys() {
        return data.keySet();
    }

    @Override
    public boolean has(String key) {
        return data.containsKey(key);
    }

    @Override
    public void remove(String key) {
        data.remove(key);
        expires.remove(key);
        lasts.remove(key);
    }

    @Override
    public void removeByPrefix(String prefix) {
        // The keys are copied first because keySet is a live view of data, and removing entries
        // while iterating it would throw ConcurrentModificationException.
        new ArrayList<>(keys()).stream()
                .filter(key -> key.startsWith(prefix))
                .forEach(this::remove);
    }

    @Override
    public void clear() {
        data.clear();
        expires.clear();
        lasts.clear();
    }
}
