/*
 * Caches LfDatabase entries in the Redis hash at KEY, using the caller-given type string as field
 * name. A lazily built instance over the redisTemplate bean serves every static call, so the
 * application context must be ready before first use.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.domain.system.LfDatabase;

import java.util.Objects;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * database cache
 *
 */
public class DBPoolHelper {
    public static String KEY = "bravara:data:db";
    private final RedisHashCache<LfDatabase> redisHashCache;
    private static DBPoolHelper instance = null;

    public DBPoolHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static DBPoolHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (DBPoolHelper.class) {
                if (Objects.isNull(instance)) {
                    // The redisTemplate bean is fetched from ApplicationContextHold on first use,
                    // not when the class loads.
                    instance = new DBPoolHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static LfDatabase get(String type) {
        return getInstance().redisHashCache.get(KEY, type, LfDatabase.class);
    }

    public static void put(String type, LfDatabase database) {
        getInstance().redisHashCache.put(KEY, type, database);
    }

    public static void remove(String type) {
        getInstance().redisHashCache.remove(KEY, type);
    }
}
