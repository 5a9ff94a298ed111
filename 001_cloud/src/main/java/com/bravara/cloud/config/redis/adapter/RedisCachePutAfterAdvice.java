/*
 * After an annotated method returns normally, this advice stores the method's return value as JSON
 * in a Redis hash field. The field is the annotation's SpEL key evaluated against the call's
 * arguments. The hash is cacheName, or the constructor's default when that is empty. The thread's
 * context is cleared after the write.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.core.json.JSONObjectMapper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * Redis cache put with Annotation after interceptor
 */
public class RedisCachePutAfterAdvice implements AfterReturningAdvice {
    private static final Logger log = LoggerFactory.getLogger(RedisCachePutAfterAdvice.class);
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();
    private final String appName;
    private final RedisTemplate<String, String> redisTemplate;

    public RedisCachePutAfterAdvice(String defaultName, RedisTemplate<String, String> redisTemplate) {
        this.appName = defaultName;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        SpELContext.putContext(this.getClass(), method, args);
        RedisCachePut cacheable = method.getAnnotation(RedisCachePut.class);
        String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
        String key = SpELContext.parserEl(cacheable.key());
        BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
        log.debug("Cache >>> put key >>> {}", key);
        // Any value already at this field is replaced, so a later read through the cacheable
        // advice returns this result.
        opts.put(key, MAPPER.writeValueAsString(returnValue));
        // The TTL applies to the whole hash, not just this field: an expire of 60 resets the time
        // left on every field in cacheName to 60 seconds, while 0 or less leaves the hash's TTL as
        // it was.
        if (cacheable.expire() > 0)
            opts.expire(cacheable.expire(), TimeUnit.SECONDS);
        SpELContext.removeContext();
    }
}
