/*
 * Runtime-retained marker for methods only, holding a required id string that can be read by
 * reflection.
 */
package com.bravara.cloud.admin.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RefreshStrategy {
    String id();
}
