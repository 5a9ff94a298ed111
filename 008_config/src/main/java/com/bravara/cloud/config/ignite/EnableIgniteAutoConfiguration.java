package com.bravara.cloud.config.ignite;

import com.bravara.cloud.config.ignite.support.IgniteAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用内嵌 Ignite 节点, 属性前缀为 spring.data.ignite
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(IgniteAutoConfiguration.class)
public @interface EnableIgniteAutoConfiguration {
}
