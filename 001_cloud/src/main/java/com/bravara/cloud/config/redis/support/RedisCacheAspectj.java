/*
 * Provides read-through, put and evict caching as AspectJ advice methods on annotated methods,
 * using Redis hashes as storage. Each advice sets this thread's SpEL context from the join point
 * and evaluates the annotation's key to choose a hash field. The hash is cacheName, or the
 * application name when that is empty. The put and evict advices each set and clear the context
 * within one method, while the cacheable path spreads the cleanup over three advices.
 */
package com.bravara.cloud.config.redis.support;

import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.core.json.JSONObjectMapper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.StringUtils;

/**
 * Redis cache with Annotation aspect
 */
public class RedisCacheAspectj {
    private static final Logger log = LoggerFactory.getLogger(RedisCacheAspectj.class);
    private static final JSONObjectMapper MAPPER = new JSONObjectMapper();
    /**
     * Read from spring.application.name, or the literal gateway when that property is absent; it
     * names the hash whenever an annotation leaves cacheName empty.
     */
    @Value("${spring.application.name:gateway}")
    private String appName;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Named pointcut matching methods annotated with RedisCacheable; its empty body only gives the
     * other advices a handle to refer to.
     */
    @Pointcut("@annotation(com.bravara.cloud.config.redis.RedisCacheable)")
    public void cacheable() {
    }

    /**
     * On a cache hit this advice clears the context itself. Otherwise doAfterReturning and
     * doAfterThrowing on the same pointcut remove it however the call ends.
     */
    @Around("cacheable()")
    public Object doAroundCache(ProceedingJoinPoint pjp) throws Throwable {
        SpELContext.putContext(this.getClass(), pjp);
        Object result;
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        RedisCacheable cacheable = signature.getMethod().getAnnotation(RedisCacheable.class);
        String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
        String key = SpELContext.parserEl(cacheable.key());

        BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
        // hasKey is checked before get, so an absent field or a null answer makes cached null and
        // leads to the miss branch.
        Boolean bol = opts.hasKey(key);
        String cached = (bol != null && bol) ? opts.get(key) : null;
        if (cached != null) {
            SpELContext.removeContext();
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
            // If proceed throws, opts.put is never reached, so a failed call leaves the hash
            // unchanged.
            result = pjp.proceed();
            log.debug("Cache >>> put key >>> {}", key);
            opts.put(key, MAPPER.writeValueAsString(result));
            // The TTL covers the whole hash named cacheName, so each miss with expire above 0
            // resets it for every field there.
            if (cacheable.expire() > 0)
                opts.expire(cacheable.expire(), TimeUnit.SECONDS);
        }
        return result;
    }

    @AfterThrowing("cacheable()")
    public void doAfterThrowing() {
        SpELContext.removeContext();
    }

    @AfterReturning("cacheable()")
    public void doAfterReturning() {
        SpELContext.removeContext();
    }

    /**
     * The parameter named cacheable binds the annotation, so this advice runs only after methods
     * carrying RedisCacheEvict return normally; if the method throws, the entry stays in place.
     */
    @AfterReturning("@annotation(cacheable)")
    public void doAfterReturningCacheEvict(JoinPoint jp, RedisCacheEvict cacheable) throws Throwable {
        SpELContext.putContext(this.getClass(), jp);
        String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
        String key = SpELContext.parserEl(cacheable.key());

        BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
        // The field is deleted only when hasKey reports true, so the debug log records only real
        // deletions; a null answer counts as absent.
        Boolean bol = opts.hasKey(key);
        if (bol != null && bol) {
            log.debug("Cache >>> delete key >>> {}", key);
            opts.delete(key);
        }
        SpELContext.removeContext();
    }

    /**
     * returning binds the method's result to retVal, and the parameter type limits matching to
     * RedisCachePut; the JSON of retVal replaces any field already at the key.
     */
    @AfterReturning(value = "@annotation(cacheable)", returning = "retVal")
    public void doAfterReturningCachePut(JoinPoint jp, Object retVal, RedisCachePut cacheable) throws Throwable {
        SpELContext.putContext(this.getClass(), jp);
        String cacheName = StringUtils.isEmpty(cacheable.cacheName()) ? appName : cacheable.cacheName();
        String key = SpELContext.parserEl(cacheable.key());

        BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps(cacheName);
        log.debug("Cache >>> put key >>> {}", key);
        opts.put(key, MAPPER.writeValueAsString(retVal));
        if (cacheable.expire() > 0)
            opts.expire(cacheable.expire(), TimeUnit.SECONDS);
        SpELContext.removeContext();
    }
}
