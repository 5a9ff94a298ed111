package com.bravara.cloud.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 日志
 * </p>
 *
 */
@java.lang.annotation.Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Log {
    /**
     * 操作名称
     */
    String name();

    /**
     * 操作描述
     */
    String content() default "";

    /**
     * 记录级别
     */
    Level level() default Level.INFO;

    /**
     * 记录目标
     */
    Target target() default Target.ALL;

    /**
     * 记录级别
     */
    enum Level {DEBUG, INFO;}

    /**
     * 记录对象
     */
    enum Target {ALL, DB, LOGGER;}
}
