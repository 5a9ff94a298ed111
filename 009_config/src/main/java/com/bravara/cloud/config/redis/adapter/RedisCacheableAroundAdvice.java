package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.config.redis.support.CacheUtils;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 缓存存取中间通知
 */
public class RedisCacheableAroundAdvice implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheableAroundAdvice.class);
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();

    private final RedisTemplate<String, String> redisTemplate;

    public RedisCacheableAroundAdvice(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        SpELContext.putContext(this.getClass(), invocation.getMethod(), invocation.getArguments());

        /**获取缓存注解*/
        RedisCacheable cacheable = invocation.getMethod().getAnnotation(RedisCacheable.class);
        /**获取缓存KEY, 未指定时由方法与参数生成*/
        String key = cacheable.key().isEmpty()
                ? CacheUtils.generateKey(invocation.getMethod(), invocation.getArguments())
                : SpELContext.parserEl(cacheable.key());

        BoundHashOperations<String, String, Object> opts = redisTemplate.boundHashOps(cacheable.cacheName());
        // Read once: null (no such key) is a miss, so the method runs and its result is written back.
        Object cached = opts.get(key);

        Object result;
        if (Objects.nonNull(cached)) {
            log.trace("Cache >>> get key >>> {}", key);

            // Reads the value as clz first (as the method's return type when clz is left as Object).
            // If that throws, e.g. clz=SomeEntity.class while the
            // stored JSON is an array, it is read again as ArrayList<clz>. So collection methods
            // give the element type in clz.
            try {
                /**从缓存中读取*/
                result = cacheable.clz() == Object.class
                        ? MAPPER.readValue((String) cached, MAPPER.getTypeFactory()
                                .constructType(invocation.getMethod().getGenericReturnType()))
                        : MAPPER.readValue((String) cached, cacheable.clz());
            } catch (IOException e) {
                result = MAPPER.readValue((String) cached, MAPPER.getTypeFactory()
                        .constructParametricType(ArrayList.class, cacheable.clz()));
            }
        } else {
            /**调用被注解的方法*/
            try {
                result = invocation.proceed();
            } catch (Throwable e) {
                // The context is removed below only when the method returns.
                SpELContext.removeContext();
                throw e;
            }
            log.trace("Cache >>> put key >>> {}", key);
            opts.put(key, MAPPER.writeValueAsString(result));
            // The TTL covers the whole hash, so each miss restarts expiry for every key under
            // cacheName; 0 keeps the current TTL.
            if (cacheable.expire() > 0) {
                opts.expire(cacheable.expire(), TimeUnit.SECONDS);
            }
        }

        SpELContext.removeContext();
        return result;
    }
}
