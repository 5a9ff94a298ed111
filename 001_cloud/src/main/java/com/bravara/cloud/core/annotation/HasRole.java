package com.bravara.cloud.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 判断角色
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HasRole {

    /**
     * roles
     */
    String[] value();

    /**
     * multi-role Logical relation
     */
    Logical logical() default Logical.AND;
}
