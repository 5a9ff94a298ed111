package com.bravara.cloud.cache.provider;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * 描述: 分布式锁 <br>
 */
public class RedisLock {
    private final RedisTemplate<String, String> redisTemplate;

    public RedisLock(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 如果在这期间其他的进程、机器取redis锁，那么不会成功，甚至永远也不会成功， 所以一定要在解锁时判断，出现以上情况，让下一个请求加锁吧。
     *
     * @param key    the key
     * @param expire the expire
     * @return the boolean
     */
    public boolean lock(String key, String expire) {
        // setIfAbsent if key not exist 将key 的值设为value ，当且仅当key 不存在
        if (redisTemplate.opsForValue().setIfAbsent(key, expire)) {
            return true;
        }

        // The stored value is an expiry timestamp in milliseconds, as built by getLockValue. It is
        // not an owner id.
        String currentValue = redisTemplate.opsForValue().get(key);
        // 如果锁过期了
        if (StringUtils.hasText(currentValue) && Long.parseLong(currentValue) < System.currentTimeMillis()) {
            // 获取上一个锁的时间value
            // getAndSet表示获取并设置新值
            String oldValue = redisTemplate.opsForValue().getAndSet(key, expire);
            // Several callers may see the same expired value. Only the one whose getAndSet returns
            // exactly the value it read wins, though the losers have still overwritten the stored
            // timestamp.
            return StringUtils.hasText(oldValue) && oldValue.equals(currentValue);
        }
        return false;
    }

    /**
     * Same as lock(key, expire), and a lock taken here also leaves Redis after expireSeconds.
     *
     * @param key           the key
     * @param expire        the expire
     * @param expireSeconds the lifetime of the key 单位秒
     * @return the boolean
     */
    public boolean lock(String key, String expire, int expireSeconds) {
        if (lock(key, expire)) {
            redisTemplate.expire(key, expireSeconds, TimeUnit.SECONDS);
            return true;
        }
        return false;
    }

    /**
     * unlock 解锁
     *
     * @param key   the key
     * @param value the value
     */
    public void unlock(String key, String value) {
        // Deletes only if the stored value matches the caller's. Any Redis error is swallowed, so
        // unlock never throws.
        try {
            String currentValue = redisTemplate.opsForValue().get(key);
            if (StringUtils.hasText(currentValue) && currentValue.equals(value)) {
                redisTemplate.opsForValue().getOperations().delete(key);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * get lock value
     *
     * @param expire the expire 单位秒
     * @return the lock value
     */
    public String getLockValue(long expire) {
        // The expire argument is in seconds, for example 30 gives now plus 30000.
        return String.valueOf(System.currentTimeMillis() + (expire * 1000));
    }
}
