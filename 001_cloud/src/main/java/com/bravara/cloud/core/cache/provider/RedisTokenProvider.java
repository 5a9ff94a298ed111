/*
 * Rate limiter that keeps one token bucket per sign, stored through redisHashCache under the
 * single key MONITOR with the sign as hash key. isLimit reads the bucket and refills it from the
 * time since the last granted request. It then either spends one token and returns false, or
 * returns true when none is left. reset drops every bucket at once. The methods are synchronized
 * on this instance, which serializes callers within this JVM only.
 */
package com.bravara.cloud.core.cache.provider;

import com.bravara.cloud.core.cache.CacheConstants;
import com.bravara.cloud.domain.enums.IntervalUnit;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 描述: redis令牌桶限流 <br>
 */
public class RedisTokenProvider {
    private static final String key = CacheConstants.MONITOR;
    private RedisHashCache<TokenBucket> redisHashCache;

    public RedisTokenProvider(RedisTemplate redisTemplate) {
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
    }

    /**
     * 判断是否限流
     * 频率为1S
     *
     * @param sign  the sign
     * @param limit the limit
     * @return the boolean
     */
    public boolean isLimit(String sign, long limit) {
        return isLimit(sign, limit, 1L, IntervalUnit.SECONDS);
    }

    /**
     * 判断是否限流
     *
     * @param sign         the sign
     * @param limit        the limit
     * @param frequency    the frequency
     * @param intervalUnit the interval unit
     * @return the boolean
     */
    public synchronized boolean isLimit(String sign, long limit, long frequency, IntervalUnit intervalUnit) {
        // A non-positive limit or frequency turns limiting off, and so does any unit not matched
        // in the switch below.
        if (limit <= 0 || frequency <= 0) { // 不限制
            return false;
        }
        String hashKey = sign;
        long frequencyInMills; // 频率：毫秒
        switch (intervalUnit) {
            case MILLISECONDS:
                frequencyInMills = frequency;
                break;
            case SECONDS:
                frequencyInMills = frequency * 1000L;
                break;
            case MINUTES:
                frequencyInMills = frequency * 60 * 1000L;
                break;
            case HOURS:
                frequencyInMills = frequency * 60 * 60 * 1000L;
                break;
            case DAYS:
                frequencyInMills = frequency * 24 * 60 * 60 * 1000L;
                break;
            default:
                return false;
        }
        // A missing bucket is created with limit - 1 tokens, since the current request spends one;
        // with a limit of 1 the bucket thus starts empty.
        return Optional.ofNullable(redisHashCache.get(key, hashKey, TokenBucket.class))
                .map(tokenBucket -> {
                    long lastRefillTime = tokenBucket.lastRefillTime();
                    long refillTime = System.currentTimeMillis();
                    long intervalSinceLast = refillTime - lastRefillTime; // 计算时间间隔
                    long currentTokensRemaining;
                    // 超过一个频率的时间
                    if (intervalSinceLast > frequencyInMills) {
                        // A whole window has passed since the last grant, so the bucket is
                        // refilled straight to limit.
                        currentTokensRemaining = limit;
                    } else { // 过了一段时间
                        // Tokens drip in at one per frequencyInMills / limit ms: with limit 10 per
                        // 1 second that is one per 100 ms, so 350 ms since the last grant adds 3;
                        // with 2 left this gives 5, capped at limit.
                        double interval = frequencyInMills * 1.0 / limit;
                        // 将时间间隔平分 算出应该添加的令牌数
                        long grantedTokens = (long) (intervalSinceLast / interval);
                        // 同时要给上一次的令牌数
                        // 取最小值为了保证不能超标当前最大值
                        currentTokensRemaining = Math.min(grantedTokens + tokenBucket.tokensRemaining(), limit);
                    }
                    // 如果没有令牌则拒绝当前请求
                    if (currentTokensRemaining == 0) {
                        // lastRefillTime is left as it was, so elapsed time keeps counting from
                        // the last granted request and tokens can build up while requests are
                        // refused.
                        tokenBucket.tokensRemaining(currentTokensRemaining);
                        redisHashCache.put(key, hashKey, tokenBucket);
                        return true;
                    }
                    // Setting the refill time to now drops any part of a token already earned,
                    // e.g. the extra 50 ms in the 350 ms case.
                    tokenBucket.lastRefillTime(refillTime);
                    tokenBucket.tokensRemaining(currentTokensRemaining - 1);
                    redisHashCache.put(key, hashKey, tokenBucket);
                    return false;
                })
                .orElseGet(() -> {
                    // 如果没有 则新建
                    redisHashCache.put(key, hashKey, new TokenBucket()
                            .lastRefillTime(System.currentTimeMillis())
                            .tokensRemaining(limit - 1));
                    return false;
                });
    }

    /**
     * 重置
     */
    public synchronized void reset() {
        redisHashCache.clear(key);
    }

    @Data
    @Accessors(fluent = true)
    private static class TokenBucket {
        /**
         * Instantiates a new Token bucket.
         */
        public TokenBucket() {
        }

        /**
         * 上次刷新时间
         */
        private long lastRefillTime;
        /**
         * 剩余令牌数
         */
        private long tokensRemaining;
    }
}
