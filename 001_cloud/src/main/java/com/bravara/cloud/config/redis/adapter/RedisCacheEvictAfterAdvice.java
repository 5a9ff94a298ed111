/*
 * Runs after an annotated method returns normally and removes one field from a Redis hash. It
 * builds this thread's SpEL context from the call's arguments, evaluates the annotation's key
 * against it, and deletes that field from the hash named by cacheName or the default name. It then
 * clears the context.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.support.SpELContext;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * Redis cache evict with Annotation after interceptor
 */
public class RedisCacheEvictAfterAdvice implements AfterReturningAdvice {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheEvictAfterAdvice.class);
    private final String appName;
    private final RedisTemplate<String, String> redisTemplate;

    public RedisCacheEvictAfterAdvice(String defaultName, RedisTemplate<String, String> redisTemplate) {
        this.appName = defaultName;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        // The context must be set first, because parserEl reads variables only from this thread's
        // context.
        SpELContext.putContext(this.getClass(), method, args);
        RedisCacheEvict cacheable = method.getAnnotation(RedisCacheEvict.class);
        // An empty cacheName falls back to the constructor's default name, so all methods that
        // leave it empty share one hash.
        String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
        String key = SpELContext.parserEl(cacheable.key());
        BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
        Boolean bol = opts.hasKey(key);
        if (bol != null && bol) {
            log.debug("Cache >>> delete key >>> {}", key);
            opts.delete(key);
        }
        SpELContext.removeContext();
    }
}
