package com.bravara.cloud.account.support;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * All QR code entries share one Redis hash under KEY, with the username as the field.
 */
public class QrCodeCacheHelper {

    private static final String KEY = "bravara:account:user:qrcode";
    private static final int DEFAULT_EXPIRED_DAYS = 3;

    /**
     * The instance is built lazily on first use from the "redisTemplate" bean, with a second null
     * check inside the lock so only one instance is created.
     */
    private static QrCodeCacheHelper instance;

    private final RedisHashCache<String> redisHashCache;

    public QrCodeCacheHelper(RedisTemplate<String, String> template) {
        this.redisHashCache = new RedisHashCache<>(template);
    }

    public static QrCodeCacheHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (QrCodeCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    instance = new QrCodeCacheHelper(ApplicationContextHold.getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static String get(String username) {
        return getInstance().redisHashCache.get(KEY, username);
    }

    public static void put(String username) {
        // The default lifetime is DEFAULT_EXPIRED_DAYS, which is 3 days.
        put(username, DEFAULT_EXPIRED_DAYS);
    }

    public static void put(String username, long expireDays) {
        // The stored value is the current caller's security token, not a token derived from
        // username.
        getInstance().redisHashCache.put(KEY, username, SecurityUtils.getToken(), expireDays, TimeUnit.DAYS);
    }

    public static boolean has(String username) {
        return getInstance().redisHashCache.has(KEY, username);
    }

    public static void remove(String username) {
        getInstance().redisHashCache.remove(KEY, username);
    }
}
