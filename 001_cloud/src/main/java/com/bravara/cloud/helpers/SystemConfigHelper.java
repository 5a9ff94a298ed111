/*
 * Reads and writes system settings as string fields of the Redis hash at KEY, with typed and
 * defaulted getters built on the plain lookup. One lazily created instance over the redisTemplate
 * bean serves every static method, so the application context must be ready before first use.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 系统配置
 *
 */
public class SystemConfigHelper {
    public static String KEY = "bravara:system:config";
    private final RedisHashCache<String> redisHashCache;
    private static SystemConfigHelper instance = null;

    public SystemConfigHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static SystemConfigHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (SystemConfigHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new SystemConfigHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static Map<String, String> get() {
        return getInstance().redisHashCache.get(KEY);
    }

    public static String get(String key) {
        return getInstance().redisHashCache.get(KEY, key);
    }

    /**
     * The default applies only when the key is absent; a stored empty string is returned as it is.
     */
    public static String get(String key, String defaultValue) {
        return Optional.ofNullable(get(key)).orElse(defaultValue);
    }

    public static Integer getInt(String key) {
        // Parsed with Integer.valueOf, so a stored 30 gives 30, while a non-numeric or
        // out-of-range value throws NumberFormatException.
        return Optional.ofNullable(get(key)).map(Integer::valueOf).orElse(null);
    }

    public static Integer getInt(String key, int defaultValue) {
        // The default covers only a missing key; a stored value that fails to parse still throws.
        return Optional.ofNullable(getInt(key)).orElse(defaultValue);
    }

    public static void put(String key, String value) {
        getInstance().redisHashCache.put(KEY, key, value);
    }

    public static void remove(String key) {
        getInstance().redisHashCache.remove(KEY, key);
    }
}
