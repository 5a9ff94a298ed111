/*
 * Builds one Redis template whose values go through a JSON serializer, then wraps that same
 * template in a key-value cache and a hash cache. Each bean is created only when the context holds
 * no bean of its return type, so an application can replace any of them with its own.
 */
package com.bravara.cloud.cache.support;

import com.bravara.cloud.cache.ICache;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;

@Configurable
public class CacheProviderAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CacheProviderAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    public RedisTemplate<String, String> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        log.info("Bean '{}' has been injected", StringRedisTemplate.class.getName());
        // StringRedisTemplate starts with string serializers for keys, values, hash keys and hash
        // values.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate(redisConnectionFactory);
        GenericJackson2JsonRedisSerializer jackson2JsonRedisSerializer = new GenericJackson2JsonRedisSerializer(new JSONObjectMapper());
        // Only plain values switch to JSON, so keys and hash entries stay strings.
        stringRedisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
        // Called after the serializer is set, so the template's setup sees it.
        stringRedisTemplate.afterPropertiesSet();
        return stringRedisTemplate;
    }

    @Bean
    @ConditionalOnMissingBean
    public ICache redisProvider(RedisTemplate<String, String> redisTemplate) {
        log.info("Bean '{}' has been injected", RedisProvider.class.getName());
        return new RedisProvider(redisTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public <T> RedisHashCache<T> redisHashCache(RedisTemplate<String, String> redisTemplate) {
        log.info("Bean '{}' has been injected", RedisHashCache.class.getName());
        return new RedisHashCache<>(redisTemplate);
    }

}
