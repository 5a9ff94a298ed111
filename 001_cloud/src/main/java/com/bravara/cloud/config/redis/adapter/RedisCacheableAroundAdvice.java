/*
 * Wraps an annotated method in a read-through cache backed by a Redis hash. It sets this thread's
 * SpEL context from the arguments, evaluates the key, and looks up that field in the hash named by
 * cacheName or the default name. A hit is deserialized into the annotation's clz and returned
 * without calling the method. A miss calls the method, stores its result as JSON and may set a
 * TTL. The finally block clears the context on every path, including when the method or Redis
 * throws.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.core.json.JSONObjectMapper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * Redis cacheable with Annotation around interceptor
 */
public class RedisCacheableAroundAdvice implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheableAroundAdvice.class);
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();
    private final String appName;
    private final RedisTemplate<String, String> redisTemplate;

    public RedisCacheableAroundAdvice(String defaultName, RedisTemplate<String, String> redisTemplate) {
        this.appName = defaultName;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        SpELContext.putContext(this.getClass(), invocation.getMethod(), invocation.getArguments());
        try {
            Object result;
            RedisCacheable cacheable = invocation.getMethod().getAnnotation(RedisCacheable.class);
            String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
            // The key is evaluated before proceed because a nested annotated call on the same
            // thread replaces and then removes this thread's context.
            String key = SpELContext.parserEl(cacheable.key());

            BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
            // Read once: a missing key gives null, a miss that invokes the method.
            String cached = opts.get(key);
            if (cached != null) {
                log.debug("Cache >>> get key >>> {}", key);
                try {
                    result = MAPPER.readValue(cached, cacheable.clz());
                } catch (RuntimeException e) {
                    // fall back to reading the cached value as a list of the declared type
                    result = MAPPER.readValue(cached, MAPPER
                            .getTypeFactory()
                            .constructParametricType(ArrayList.class, cacheable.clz()));
                }
            } else {
                // If the method throws, nothing is stored, and the exception reaches the caller
                // after the context is cleared.
                result = invocation.proceed();
                log.debug("Cache >>> put key >>> {}", key);
                opts.put(key, MAPPER.writeValueAsString(result));
                // The TTL is set on the whole hash, so every miss with expire above 0 restarts it
                // for all fields in that hash.
                if (cacheable.expire() > 0)
                    opts.expire(cacheable.expire(), TimeUnit.SECONDS);
            }
            return result;
        } finally {
            SpELContext.removeContext();
        }
    }
}
