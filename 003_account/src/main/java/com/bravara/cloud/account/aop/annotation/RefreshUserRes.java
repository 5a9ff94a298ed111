package com.bravara.cloud.account.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RefreshUserRes {
    // EL 表达式
    String value() default "";

    // User，Role，Group，Resource(只允许REMOVE)，用户标识(只允许UPDATE)
    PROPERTY property() default PROPERTY.USER_ID;

    // 更新类型
    Type type() default Type.UPDATE;

    enum Type {
        UPDATE,
        REMOVE
    }

    /**
     * RESOURCE_ID has an effect only with REMOVE, and USER_IDENTIFIER only with UPDATE. Other
     * pairings change no cache entry.
     */
    enum PROPERTY {
        USER_ID,
        USER_IDENTIFIER,
        ROLE_ID,
        GROUP_ID,
        RESOURCE_ID
    }
}
