/*
 * Runs after an advised method returns normally and removes the cache entries named by its
 * RedisCacheEvict annotation. It first stores the method and arguments in SpELContext so the key
 * expression can refer to parameters. It then either deletes the whole Redis hash named by
 * cacheName, or evaluates the key and deletes only that field, clearing the context on both paths.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.support.SpELContext;

import java.lang.reflect.Method;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 缓存删除事后通知
 */
public class RedisCacheEvictAfterAdvice implements AfterReturningAdvice {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheEvictAfterAdvice.class);

    private final RedisTemplate<String, String> redisTemplate;

    public RedisCacheEvictAfterAdvice(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        SpELContext.putContext(this.getClass(), method, args);

        // Relies on the advisor matching only methods that declare this annotation themselves.
        RedisCacheEvict cacheable = method.getAnnotation(RedisCacheEvict.class);
        // Without a key the whole cacheName hash is evicted.
        if (cacheable.key().isEmpty()) {
            log.trace("Cache >>> delete all >>> {}", cacheable.cacheName());
            redisTemplate.delete(cacheable.cacheName());
            // Cleared before the early return, because the clearing call at the end is skipped on
            // this path.
            SpELContext.removeContext();
            return;
        }
        String key = SpELContext.parserEl(cacheable.key());

        BoundHashOperations<String, String, Object> opts = redisTemplate.boundHashOps(cacheable.cacheName());
        Boolean bol = opts.hasKey(key);
        // hasKey gives a boxed Boolean, so null counts as absent and nothing is deleted.
        if (Objects.nonNull(bol) && bol) {
            log.trace("Cache >>> delete key >>> {}", key);
            opts.delete(key);
        }

        SpELContext.removeContext();
    }
}
