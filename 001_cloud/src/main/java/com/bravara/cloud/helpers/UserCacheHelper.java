/*
 * Caches users in one Redis hash, keyed by username, through static helpers that share a singleton
 * built on first use. That singleton wraps the "redisTemplate" bean looked up from the application
 * context, so the context must be ready before any get, put, has or remove call. Each operation
 * works on the single hash named by KEY.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.core.context.ApplicationContextHold;
import com.bravara.cloud.domain.account.User;

import java.util.Objects;

import org.springframework.data.redis.core.RedisTemplate;

public class UserCacheHelper {
    private static final String KEY = "bravara:account:user";
    private static UserCacheHelper instance;
    private final RedisHashCache<User> redisHashCache;

    public UserCacheHelper(RedisTemplate<String, String> template) {
        this.redisHashCache = new RedisHashCache<>(template);
    }

    public static UserCacheHelper getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (UserCacheHelper.class) {
                if (Objects.isNull(instance)) {
                    // The double check inside the class lock makes concurrent first calls build
                    // only one helper. Later calls skip the lock.
                    instance = new UserCacheHelper((RedisTemplate) ApplicationContextHold.getInstance()
                            .getBean("redisTemplate"));
                }
            }
        }
        return instance;
    }

    public static User get(String username) {
        return getInstance().redisHashCache.get(KEY, username, User.class);
    }

    public static void put(User user) {
        String hashKey = user.getUsername();

        // This clears auth records, roles, role ids, password and audit fields on the caller's own
        // User object, not on a copy. Cached users therefore come back without them, and the
        // caller's object loses them too.
        user.setUserAuths(null);
        user.setUserRoles(null);
        user.setRoleIds(null);
        user.setPassword(null);
        user.setCreatedBy(null);
        user.setLastModifiedBy(null);

        getInstance().redisHashCache.put(KEY, hashKey, user);
    }

    public static boolean has(String username) {
        return getInstance().redisHashCache.has(KEY, username);
    }

    public static void remove(String username) {
        getInstance().redisHashCache.remove(KEY, username);
    }
}
