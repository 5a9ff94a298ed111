/*
 * Gives static access to client details kept as fields of one Redis hash. Each call goes through a
 * lazily created single instance whose RedisHashCache wraps the redisTemplate bean from
 * ApplicationContextHold. The application context must therefore be available before the first
 * call.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.domain.oauth2.ClientDetail;

import java.util.Objects;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 客户端cache
 *
 */
public class ClientCacheHelper {
    public static String KEY = "bravara:uaa:app";
    private final RedisHashCache<ClientDetail> redisHashCache;
    private static ClientCacheHelper instance = null;

    public ClientCacheHelper(RedisTemplate<String, String> redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    public static ClientCacheHelper getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (Objects.isNull(instance)) {
            synchronized (ClientCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new ClientCacheHelper((RedisTemplate<String, String>) ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static ClientDetail get(String appKey) {
        return getInstance().redisHashCache.get(KEY, appKey, ClientDetail.class);
    }

    public static void put(ClientDetail clientDetail) {
        // The field name is the client ID, so get, has and remove must be passed that same ID as
        // appKey.
        getInstance().redisHashCache.put(KEY, clientDetail.getClientId(), clientDetail);
    }

    public static boolean has(String appKey) {
        return getInstance().redisHashCache.has(KEY, appKey);
    }

    public static void remove(String appKey) {
        getInstance().redisHashCache.remove(KEY, appKey);
    }
}
