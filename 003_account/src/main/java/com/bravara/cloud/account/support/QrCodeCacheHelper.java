package com.bravara.cloud.account.support;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.security.SecurityUtils;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * All QR code entries share one Redis hash under KEY. The field, which the QR code carries, is the
 * username with a random ticket, so a QR code that only names a user finds no token.
 */
public class QrCodeCacheHelper {

    /**
     * Holds tickets only: the hash of the fields that were bare usernames is not read.
     */
    private static final String KEY = "bravara:account:user:qrcode:ticket";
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

    public static String get(String ticket) {
        return getInstance().redisHashCache.get(KEY, ticket);
    }

    public static String put(String username) {
        // The default lifetime is DEFAULT_EXPIRED_DAYS, which is 3 days.
        return put(username, DEFAULT_EXPIRED_DAYS);
    }

    /**
     * @return the ticket ("username:random") the QR code is to carry
     */
    public static String put(String username, long expireDays) {
        String ticket = username + ":" + UUID.randomUUID();
        // The stored value is the current caller's security token, not a token derived from
        // username.
        getInstance().redisHashCache.put(KEY, ticket, SecurityUtils.getToken(), expireDays, TimeUnit.DAYS);
        return ticket;
    }

    public static boolean has(String ticket) {
        return getInstance().redisHashCache.has(KEY, ticket);
    }

    public static void remove(String ticket) {
        getInstance().redisHashCache.remove(KEY, ticket);
    }
}
