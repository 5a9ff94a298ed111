/*
 * Stores monitoring solutions as fields of the Redis hash at KEY, keyed by a caller-chosen string.
 * Every static method goes through one lazily built instance over the redisTemplate bean, so the
 * application context must exist before the first call. Besides single-entry reads, writes, checks
 * and removals, it can return the whole hash as a map or only its field names.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 监控解决方案cache
 *
 */
public class MonitorSolutionCacheHelper {
    public static String KEY = "bravara:monitor:rules";
    private final RedisHashCache<BaseMonitorSolution> redisHashCache;
    private static MonitorSolutionCacheHelper instance = null;

    public MonitorSolutionCacheHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static MonitorSolutionCacheHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (MonitorSolutionCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new MonitorSolutionCacheHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    /**
     * Reads every field of the hash at once and maps each value to BaseMonitorSolution.
     */
    public static Map<String, BaseMonitorSolution> get() {
        return getInstance().redisHashCache.get(KEY, BaseMonitorSolution.class);
    }

    public static BaseMonitorSolution get(String key) {
        return getInstance().redisHashCache.get(KEY, key, BaseMonitorSolution.class);
    }

    public static void put(String key, BaseMonitorSolution monitorSolution) {
        getInstance().redisHashCache.put(KEY, key, monitorSolution);
    }

    /**
     * Returns only the field names, without reading the values.
     */
    public static Set<String> keys() {
        return getInstance().redisHashCache.keys(KEY);
    }

    public static boolean has(String key) {
        return getInstance().redisHashCache.has(KEY, key);
    }

    public static void remove(String key) {
        getInstance().redisHashCache.remove(KEY, key);
    }
}
