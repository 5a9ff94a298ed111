package com.bravara.cloud;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.config.datasource.dynamic.EnableDynamicDataSource;
import com.bravara.cloud.config.redis.EnableRedisAutoConfiguration;
import com.bravara.cloud.core.event.CloudBusEvent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.bus.jackson.RemoteApplicationEventScan;
import org.springframework.cloud.client.SpringCloudApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * 微服务引导入口注解
 */
@EnableRedisAutoConfiguration
@EnableDynamicDataSource
@RemoteApplicationEventScan(basePackageClasses = CloudBusEvent.class)
@RefreshScope
@SpringCloudApplication
@ComponentScan(excludeFilters = {@ComponentScan.Filter(type = FilterType.ANNOTATION, value = ExcludeComponentScan.class)})
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BravaraCloudApplication {
}
