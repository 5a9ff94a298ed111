/*
 * Implements a token-bucket rate limiter whose per-principal state is a JSON string in one shared
 * Redis hash. Instances come from the builder, and the hash field combines prefix, window length,
 * unit, limit and principal, so changing principal or limit through the setters addresses a
 * separate bucket. isLimit turns the window into milliseconds, then inside a watched Redis
 * transaction reads the bucket, refills it from elapsed time, spends one token or reports the
 * limit, and writes it back, looping until the transaction commits. clear deletes the entry for
 * the current settings.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.domain.type.IntervalUnit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.util.StringUtils;

@Builder
public class RedisTokenProvider {
    /**
     * Name of the single Redis hash holding every bucket, each under its own field from
     * generateKey().
     */
    public static final String CACHE_API_LIMIT = "REDIS_TOKEN_LIMIT";
    private final RedisTemplate<String, String> redisTemplate;
    /**
     * Filled with "flow:limit:" the first time a key is generated while it is null or empty.
     */
    private String keyPrefix;
    // IP地址 & 用户标识
    @Setter
    private String principal;
    // 时间窗口
    private long frequency;
    // 间隔时间单位
    private IntervalUnit intervalUnit;
    // 限制请求数
    @Setter
    private long limit;

    /**
     * 判断是否超过流量请求
     */
    public synchronized boolean isLimit() {
        // intervalInMills is the window length; an unrecognised unit never limits.
        long intervalInMills;
        switch (intervalUnit) {
            case MILLISECONDS:
                intervalInMills = frequency;
                break;
            case SECONDS:
                intervalInMills = frequency * 1000;
                break;
            case MINUTES:
                intervalInMills = frequency * 60 * 1000;
                break;
            case HOURS:
                intervalInMills = frequency * 60 * 60 * 1000;
                break;
            case DAYS:
                // For example 2 DAYS gives 2 * 86,400,000 = 172,800,000 ms.
                intervalInMills = frequency * 60 * 60 * 1000 * 24;
                break;
            default:
                return false;
        }
        // Milliseconds needed to earn one token, e.g. 1 SECONDS with limit 10 gives intervalInMills=1000 and 100
        // ms per token.
        double intervalPerPermit = (intervalInMills * 1.0) / limit;

        // 保存当前IP到Redis，验证是否是新入户
        final String key = generateKey();
        // Repeats until a transaction commits; an aborted one makes the callback return null and
        // the next pass re-reads fresh state.
        while (true) {
            Boolean limited = redisTemplate.execute(new SessionCallback<Boolean>() {
                @Override
                @SuppressWarnings("unchecked")
                public <K, V> Boolean execute(RedisOperations<K, V> operations) throws DataAccessException {
                    // Safe to narrow because the template is typed String, String.
                    RedisOperations<String, String> ops = (RedisOperations<String, String>) operations;
                    // The hash is watched so a concurrent change aborts this update and it is retried.
                    ops.watch(CACHE_API_LIMIT);
                    BoundHashOperations<String, String, String> opts = ops.boundHashOps(CACHE_API_LIMIT);
                    // The read happens before multi(), so it returns the stored value instead of
                    // being queued.
                    Object token = opts.get(key);
                    // 无历史，记录客户访问次数
                    if (token == null) {
                        ops.multi();
                        // A first request starts the bucket full minus the token it spends, e.g.
                        // limit 10 stores 9 with the current time.
                        opts.put(key, TokenBucket.builder().lastRefillTime(System.currentTimeMillis()).tokensRemaining(limit - 1).build().toString());
                        return commit(ops, false);
                    }

                    final TokenBucket tokenBucket = TokenBucket.fromString((String) token);
                    long lastRefillTime = tokenBucket.getLastRefillTime();
                    long refillTime = System.currentTimeMillis();
                    long intervalSinceLast = refillTime - lastRefillTime;
                    long currentTokensRemaining;
                    // A gap longer than the whole window refills the bucket straight to the limit.
                    if (intervalSinceLast > intervalInMills) {
                        currentTokensRemaining = limit;
                    } else {
                        // Truncates to whole tokens: 250 ms at 100 ms per token grants 2, and the
                        // sum with the stored remainder is capped at limit.
                        long grantedTokens = (long) (intervalSinceLast / intervalPerPermit);
                        currentTokensRemaining = Math.min(grantedTokens + tokenBucket.getTokensRemaining(), limit);
                    }

                    // No token left: the request is limited, and lastRefillTime stays unchanged so
                    // elapsed time keeps building toward the next token.
                    if (currentTokensRemaining == 0) {
                        tokenBucket.setTokensRemaining(currentTokensRemaining);
                        ops.multi();
                        opts.put(key, tokenBucket.toString());
                        return commit(ops, true);
                    } else {
                        // Spending a token resets the refill time to now, so any fraction of a
                        // token earned since the last refill is dropped.
                        tokenBucket.setLastRefillTime(refillTime);
                        tokenBucket.setTokensRemaining(currentTokensRemaining - 1);
                        ops.multi();
                        opts.put(key, tokenBucket.toString());
                        return commit(ops, false);
                    }
                }
            });
            if (limited != null) {
                return limited;
            }
        }
    }

    /**
     * Treats null or empty exec results as an aborted transaction and returns null so isLimit
     * retries; otherwise passes the decision through.
     */
    private static Boolean commit(RedisOperations<String, String> operations, boolean limited) {
        List<Object> results = operations.exec();
        return results == null || results.isEmpty() ? null : limited;
    }

    /**
     * 清除缓存
     */
    public synchronized void clear() {
        // Removes only the field for the current settings, so prefix, frequency, unit, limit and
        // principal must match the isLimit call being reset.
        redisTemplate.boundHashOps(CACHE_API_LIMIT).delete(generateKey());
    }

    /**
     * 生成Key
     *
     * @return 缓存Key
     */
    private String generateKey() {
        if (StringUtils.isEmpty(keyPrefix)) {
            keyPrefix = "flow:limit:";
        }
        // Every limiter setting is part of the field, so one principal under different limits or
        // windows gets separate buckets.
        return keyPrefix + frequency + ":" + intervalUnit + ":" + limit + ":" + this.principal;
    }

    /**
     * Bucket state of last refill time and remaining tokens; isLimit stores it as JSON through
     * toString and reads it back through fromString.
     */
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    private static class TokenBucket {
        private long lastRefillTime;
        private long tokensRemaining;

        static TokenBucket fromHash(Map<String, String> hash) {
            long lastRefillTime = Long.parseLong(hash.get("lastRefillTime"));
            int tokensRemaining = Integer.parseInt(hash.get("tokensRemaining"));
            return new TokenBucket(lastRefillTime, tokensRemaining);
        }

        static TokenBucket fromString(String json) {
            return JSON.build().json2pojo(json, TokenBucket.class);
        }

        Map<String, String> toHash() {
            Map<String, String> hash = new HashMap<>();
            hash.put("lastRefillTime", String.valueOf(lastRefillTime));
            hash.put("tokensRemaining", String.valueOf(tokensRemaining));
            return hash;
        }

        @Override
        public String toString() {
            return JSON.build().obj2json(this);
        }
    }
}
