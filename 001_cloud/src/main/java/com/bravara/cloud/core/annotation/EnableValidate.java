/*
 * Declares a method annotation kept at runtime, so reflection can read it from the annotated
 * method.
 */
package com.bravara.cloud.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 验证
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EnableValidate {
    /**
     * Has no default, so every use must supply this string.
     */
    String value();
}
