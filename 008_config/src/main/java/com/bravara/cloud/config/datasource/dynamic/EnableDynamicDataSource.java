package com.bravara.cloud.config.datasource.dynamic;

import com.bravara.cloud.config.datasource.dynamic.support.DataSourceAutoConfiguration;
import com.bravara.cloud.config.datasource.dynamic.support.DataSourceRegister;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 动态多数据源注解
 * <pre>
 * 主库的属性前缀为 spring.datasource
 * 分库的名称列表为 spring.multi-datasource.names，各分库属性前缀为 spring.multi-datasource.{name}
 * </pre>
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({DataSourceAutoConfiguration.class, DataSourceRegister.class})
public @interface EnableDynamicDataSource {
}
