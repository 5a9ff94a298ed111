/*
 * Marks a type so that Spring imports PluginAutoConfiguration and PluginRegister into the context
 * along with it; both attributes default to empty arrays and the annotation holds no logic itself.
 */
package com.bravara.cloud.core.plugin.annotation;

import com.bravara.cloud.core.plugin.adapter.PluginRegister;
import com.bravara.cloud.core.plugin.support.PluginAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 功能：声明插件
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({PluginAutoConfiguration.class, PluginRegister.class})
public @interface ApplicationPluginScan {
    String[] value() default {};

    String[] basePackages() default {};
}
