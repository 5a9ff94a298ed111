/*
 * Runtime-retained method marker with a required id, optional stage and ver strings that default
 * to empty, and an ApiEventMessage type that defaults to UPDATE.
 */
package com.bravara.cloud.admin.aop.annotation;

import com.bravara.cloud.dto.message.ApiEventMessage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RefreshRoute {
    String id();

    String stage() default "";

    String ver() default "";

    ApiEventMessage.Type type() default ApiEventMessage.Type.UPDATE;
}
