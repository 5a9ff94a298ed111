package com.bravara.cloud.rpc.transaction.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式事务参与者
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Tx {

    /**
     * 超时时间
     */
    int timeout() default 30000;

    /**
     * cancel方法名(同参)
     */
    String cancelMethod();
}
