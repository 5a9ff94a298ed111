/*
 * Type-level annotation for after-advice on a plugin, kept at runtime for reflection. Its
 * expression attribute has no default, so every use must give one.
 */
package com.bravara.cloud.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件之后的切面定义注解
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PluginAfterAdvice {
    String expression();
}
