package com.bravara.cloud.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 判断授权标识
 * </p>
 *
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface HasAuthorize {

    /**
     * authorities
     */
    String[] value();

    /**
     * multi-authority Logical relation
     */
    Logical logical() default Logical.AND;
}
