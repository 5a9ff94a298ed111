/*
 * Registers Redis caching beans only when a bean carrying EnableRedisAutoConfiguration exists and
 * Spring Data Redis is on the classpath. A key generator and a Redis-backed CacheManager serve
 * Spring's standard cache annotations. A single string-keyed RedisTemplate with JSON values is
 * shared by three AOP advisors, each pairing a pointcut class with an advice: one around advice
 * and two after advices. The advisors receive the template as a bean parameter rather than by
 * calling the bean method, because proxyBeanMethods is off and a direct call would build a second
 * template.
 */
package com.bravara.cloud.config.redis.support;

import com.bravara.cloud.config.redis.EnableRedisAutoConfiguration;
import com.bravara.cloud.config.redis.adapter.RedisCacheEvictAfterAdvice;
import com.bravara.cloud.config.redis.adapter.RedisCacheEvictPointcutAdvisor;
import com.bravara.cloud.config.redis.adapter.RedisCachePutAfterAdvice;
import com.bravara.cloud.config.redis.adapter.RedisCachePutPointcutAdvisor;
import com.bravara.cloud.config.redis.adapter.RedisCacheableAroundAdvice;
import com.bravara.cloud.config.redis.adapter.RedisCacheablePointcutAdvisor;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;

/**
 * Redis 自动配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(annotation = EnableRedisAutoConfiguration.class)
@ConditionalOnClass(RedisOperations.class)
@EnableCaching
public class RedisAutoConfiguration extends CachingConfigurerSupport {
    private static final Logger log = LoggerFactory.getLogger(RedisAutoConfiguration.class);

    @Bean
    public KeyGenerator customKeyGenerator() {
        // The target object is ignored and keys come only from the method and its arguments, so
        // the same method called with equal arguments on different instances maps to the same
        // cache entry.
        return (target, method, params) -> CacheUtils.generateKey(method, params);
    }

    @Bean
    public CacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        // The non-locking writer sends each write straight to Redis with no lock key, so
        // concurrent writes to one entry are not serialized against each other.
        RedisCacheWriter redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(connectionFactory);
        RedisCacheConfiguration defaultCacheConfig = RedisCacheConfiguration.defaultCacheConfig();
        // entryTtl returns a new configuration rather than changing this one, hence the
        // reassignment; every cache built from this default expires its entries after one day.
        defaultCacheConfig = defaultCacheConfig.entryTtl(Duration.ofDays(1));
        return new RedisCacheManager(redisCacheWriter, defaultCacheConfig);
    }

    @Bean
    public RedisTemplate<String, String> redisTemplate(RedisConnectionFactory connectionFactory) {
        log.info("Bean '{}' has been injected", StringRedisTemplate.class.getName());

        StringRedisTemplate template = new StringRedisTemplate(connectionFactory);
        // Only the value serializer is replaced with Jackson JSON; keys and hash entries keep
        // StringRedisTemplate's string serializers.
        GenericJackson2JsonRedisSerializer serializer = new GenericJackson2JsonRedisSerializer(new JSONObjectMapper());
        template.setValueSerializer(serializer);
        // Initialization is re-run after the serializer change so the returned template is
        // complete.
        template.afterPropertiesSet();
        return template;
    }

    /**
     * The same template instance is injected into all three advices, so all cache reads, puts and
     * evictions share one serialization format.
     */
    @Bean
    public Advisor redisCacheablePointcutAdvisor(RedisTemplate<String, String> redisTemplate) {
        RedisCacheablePointcutAdvisor advisor = new RedisCacheablePointcutAdvisor();
        advisor.setAdvice(new RedisCacheableAroundAdvice(redisTemplate));
        return advisor;
    }

    @Bean
    public Advisor redisCacheEvictPointcutAdvisor(RedisTemplate<String, String> redisTemplate) {
        RedisCacheEvictPointcutAdvisor advisor = new RedisCacheEvictPointcutAdvisor();
        advisor.setAdvice(new RedisCacheEvictAfterAdvice(redisTemplate));
        return advisor;
    }

    @Bean
    public Advisor redisCachePutPointcutAdvisor(RedisTemplate<String, String> redisTemplate) {
        RedisCachePutPointcutAdvisor advisor = new RedisCachePutPointcutAdvisor();
        advisor.setAdvice(new RedisCachePutAfterAdvice(redisTemplate));
        return advisor;
    }
}
