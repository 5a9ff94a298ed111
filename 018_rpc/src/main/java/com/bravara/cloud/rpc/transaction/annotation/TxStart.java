package com.bravara.cloud.rpc.transaction.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式事务协调者
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TxStart {

    /**
     * 超时时间
     */
    int timeout() default 30000;

    /**
     * 过期时间(单位:秒)
     */
    long expireTime() default 1800;
}
