package com.bravara.cloud.config.redis;

import com.bravara.cloud.config.redis.support.RedisAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 自动配置注解
 * <p>
 * 示例:
 *
 * @EnableRedisAutoConfiguration
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RedisAutoConfiguration.class)
public @interface EnableRedisAutoConfiguration {
}
