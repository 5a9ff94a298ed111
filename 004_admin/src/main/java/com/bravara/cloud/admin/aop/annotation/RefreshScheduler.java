/*
 * Runtime-retained method marker whose single required value picks one of the four nested Type
 * constants: CREATED, PUT, REMOVE or RESET.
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
public @interface RefreshScheduler {
    Type value();

    enum Type {
        CREATED, PUT, REMOVE, RESET
    }
}
