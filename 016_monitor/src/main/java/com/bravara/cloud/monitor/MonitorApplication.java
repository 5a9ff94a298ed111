/*
 * Composed annotation that turns the class it marks into the monitor service's Spring Cloud
 * application setup. It brings component scanning that skips classes carrying ExcludeComponentScan
 * and imports the web MVC configuration. It also enables Redis and resource-server support,
 * refresh scope, and scanning of remote bus events from the package of CloudBusEvent.
 */
package com.bravara.cloud.monitor;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.config.redis.EnableRedisAutoConfiguration;
import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.EnableResourceServer;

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
import org.springframework.context.annotation.Import;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

/**
 * Runtime retention and the TYPE target let Spring read these meta-annotations from the marked
 * class when the context starts.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(WebMvcAutoConfiguration.class)
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, value = {ExcludeComponentScan.class}))
@EnableElasticsearchRepositories(basePackages = "com.bravara.cloud.monitor.repository")
@EnableMongoRepositories(basePackages = "com.bravara.cloud.monitor.repository")
@EnableResourceServer
@EnableRedisAutoConfiguration
@RefreshScope
@RemoteApplicationEventScan(basePackageClasses = CloudBusEvent.class)
@SpringCloudApplication
public @interface MonitorApplication {
}
