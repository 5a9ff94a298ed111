/*
 * Caches each user's resource list as one field of the Redis hash at KEY, with the username as the
 * field name. All static calls pass through a lazily built instance that wraps the redisTemplate
 * bean, so the application context must be ready first.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.domain.account.Resource;

import java.util.List;
import java.util.Objects;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 用户资源cache
 *
 */
public class UserResCacheHelper {
    public static String KEY = "bravara:account:user:res";
    private final RedisHashCache<Resource> redisHashCache;
    private static UserResCacheHelper instance = null;

    public UserResCacheHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static UserResCacheHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (UserResCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new UserResCacheHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static List<Resource> getList(String username) {
        // Reads the field back as a list of Resource; the username must match the one given to
        // put.
        return getInstance().redisHashCache.getList(KEY, username, Resource.class);
    }

    public static void put(String username, List<Resource> resources) {
        // The whole list goes into a single field, so one getList call returns all of it.
        getInstance().redisHashCache.put(KEY, username, resources);
    }

    public static boolean has(String username) {
        return getInstance().redisHashCache.has(KEY, username);
    }

    public static void remove(String username) {
        getInstance().redisHashCache.remove(KEY, username);
    }
}
