package com.bravara.cloud.config.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Redis 动态更新标注
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCachePut {
    /**
     * 缓存域名称
     *
     * @return
     */
    String cacheName() default "";

    /**
     * 缓存key
     *
     * @return
     */
    String key();

    /**
     * 缓存时间(秒)
     *
     * @return
     */
    long expire() default 0L;
}
