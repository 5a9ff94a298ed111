/*
 * Rate-limits callers per sign with a token bucket kept in one Redis hash, where each field holds
 * a sign's last refill time and remaining tokens. The public isLimit converts the interval to
 * milliseconds and retries a Redis session until one optimistic WATCH/MULTI/EXEC round commits.
 * That round reads the bucket, refills it from elapsed time, then either takes a token or reports
 * the limit, and writes the bucket back. reset removes the whole hash.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.enums.IntervalUnit;
import com.bravara.cloud.kit.CastUtils;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;
import java.util.Optional;

import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.lang.NonNull;

/**
 * 基于令牌桶算法的 Redis限流库
 */
public class RedisTokenProvider {
    /**
     * Every bucket lives in this one hash, so the watch on it aborts a round when any sign's
     * bucket changes, not only the caller's.
     */
    private static final String CACHE_KEY = "bravara:monitor:control";

    private final RedisTemplate<?, ?> redisTemplate;
    /**
     * Reads and writes TokenBucket values as fields of that hash.
     */
    private final RedisHashCache<TokenBucket> redisHashCache;

    public RedisTokenProvider(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    /**
     * 令牌桶算法
     * 1、限制平均流入速度（创建token的速度）
     * 2、允许最大突发流入量（桶的容量）
     * 3、如果桶满了，新产生的token会被抛弃
     *
     * @param sign 标志
     * @return 是否限流
     */
    public boolean isLimit(String sign, long limit) {
        // Shorthand for limit requests per one second.
        return isLimit(sign, limit, 1, IntervalUnit.SECONDS);
    }

    /**
     * 获取时间桶算法的令牌
     *
     * @param sign     标志
     * @param limit    限制流速
     * @param interval 时间间隔值
     * @param unit     时间间隔单位
     * @return 是否限制
     */
    public synchronized boolean isLimit(String sign, long limit, long interval, IntervalUnit unit) {
        // 令牌流入速度大于0
        if (limit <= 0 || interval <= 0) {
            // A non-positive rate or interval disables limiting, so the request is allowed without
            // touching Redis.
            return false;
        }

        final String hashKey = sign;
        long intervalInMills;
        // Converts the interval to milliseconds; for example, 2 MINUTES gives 120000.
        switch (unit) {
            case MILLISECONDS: {
                intervalInMills = interval;
                break;
            }
            case SECONDS: {
                intervalInMills = interval * 1_000;
                break;
            }
            case MINUTES: {
                intervalInMills = interval * 60_000;
                break;
            }
            case HOURS: {
                intervalInMills = interval * 3_600_000;
                break;
            }
            case DAYS: {
                intervalInMills = interval * 86_400_000;
                break;
            }
            default: {
                // Any unit not listed here is allowed without limiting.
                return false;
            }
        }

        // A round aborted by another client's change to the hash gives null and is retried.
        while (true) {
            // SessionCallback keeps watch, multi and exec on one connection, which the transaction
            // needs.
            Boolean limited = redisTemplate.execute(new SessionCallback<Boolean>() {
                @Override
                public <K, V> Boolean execute(@NonNull RedisOperations<K, V> operations) {
                    return isLimit(CastUtils.cast(operations), hashKey, limit, intervalInMills);
                }
            });
            // Null means the round was aborted, so the loop runs again with a fresh read.
            if (limited != null) {
                return limited;
            }
        }
    }

    /**
     * One WATCH/MULTI/EXEC round on the bucket: the writes below are queued and run by exec only if
     * the hash has not changed since it was read.
     */
    private Boolean isLimit(RedisOperations<String, ?> operations, String hashKey, long limit, long intervalInMills) {
        // The watch must come before the read so that a concurrent write between the read and exec
        // aborts this round.
        operations.watch(CACHE_KEY);
        TokenBucket current = redisHashCache.get(CACHE_KEY, hashKey, TokenBucket.class);
        operations.multi();
        boolean limited = Optional.ofNullable(current).map(tokenBucket -> {
            long lastRefillTime = tokenBucket.lastRefillTime();
            long refillTime = System.currentTimeMillis();
            // 上次填充时间到现在的时间间隔
            long intervalSinceLast = refillTime - lastRefillTime;
            long currentTokensRemaining;
            // After more than a full interval, the bucket is simply full again.
            if (intervalSinceLast > intervalInMills) {
                // 如果超过一个时间间隔，重新填满桶
                currentTokensRemaining = limit;
            } else {
                // 每两次添加间隔的毫秒时间
                double intervalPerPermit = intervalInMills * 1.0 / limit;
                // 通过时间间隔计算添加的令牌数量
                long grantedTokens = (long) (intervalSinceLast / intervalPerPermit);
                // 重新计算令牌桶存储的令牌数量
                currentTokensRemaining = Math.min(grantedTokens + tokenBucket.tokensRemaining(), limit);
            }

            // When the bucket is empty, lastRefillTime is left unchanged so elapsed time keeps
            // building toward the next token; only the count is stored.
            if (currentTokensRemaining == 0) {
                tokenBucket.tokensRemaining(currentTokensRemaining);
                redisHashCache.put(CACHE_KEY, hashKey, tokenBucket);
                return true;
            } else {
                tokenBucket.lastRefillTime(refillTime);
                // Takes the token for this request and restarts refill timing from now, dropping
                // any partial progress toward the next token.
                tokenBucket.tokensRemaining(currentTokensRemaining - 1);
                redisHashCache.put(CACHE_KEY, hashKey, tokenBucket);
                return false;
            }
        }).orElseGet(() -> {
            // The first request for a sign creates a full bucket minus the token it takes, so that
            // request is allowed.
            redisHashCache.put(CACHE_KEY, hashKey, new TokenBucket()
                    .lastRefillTime(System.currentTimeMillis())
                    .tokensRemaining(limit - 1)
            );

            return false;
        });
        List<Object> results = operations.exec();
        // A null or empty exec result is returned as null, which makes the caller retry.
        return results == null || results.isEmpty() ? null : limited;
    }

    /**
     * 重置数据
     */
    public synchronized void reset() {
        // Deletes every sign's bucket at once, since they all share the one hash.
        redisHashCache.clear(CACHE_KEY);
    }

    /**
     * Fluent accessors name getters and setters after the fields, and the setters return this for
     * chaining.
     */
    @Data
    @Accessors(fluent = true)
    private static class TokenBucket {
        /**
         * 上次刷新时间
         */
        private long lastRefillTime;
        /**
         * 剩余可用令牌数量
         */
        private long tokensRemaining;
    }
}
