/*
 * Runtime-retained method annotation carrying one int setting, expireTime, that defaults to 2, so
 * it can be read by reflection while the program runs.
 */
package com.bravara.cloud.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 限制提交注解
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LimitSubmit {
    int expireTime() default 2;
}
