/*
 * After an advised method returns, writes its return value as JSON into the Redis hash named by
 * cacheName. The field is the result of evaluating the key expression against the method and
 * arguments stored in SpELContext. The context is set before evaluation and cleared after the
 * write.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 缓存存储事后通知
 */
public class RedisCachePutAfterAdvice implements AfterReturningAdvice {
    private static final Logger log = LoggerFactory.getLogger(RedisCachePutAfterAdvice.class);
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();

    private final RedisTemplate<String, String> redisTemplate;

    public RedisCachePutAfterAdvice(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
        SpELContext.putContext(this.getClass(), method, args);

        RedisCachePut cachePut = method.getAnnotation(RedisCachePut.class);
        String key = SpELContext.parserEl(cachePut.key());

        BoundHashOperations<String, String, Object> opts = redisTemplate.boundHashOps(cachePut.cacheName());
        log.trace("Cache >>> put key >>> {}", key);
        opts.put(key, MAPPER.writeValueAsString(returnValue));
        // The TTL applies to the whole hash, not one field, and each put restarts it; for example,
        // expire=300 gives every field five more minutes. A value of zero leaves the expiry as it
        // was.
        if (cachePut.expire() > 0) {
            opts.expire(cachePut.expire(), TimeUnit.SECONDS);
        }
        SpELContext.removeContext();
    }
}
