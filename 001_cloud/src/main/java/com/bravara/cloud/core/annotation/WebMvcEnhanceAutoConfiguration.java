/*
 * Extends the base Web MVC configuration to serve files from a local directory under a configured
 * URL pattern and to add a custom exception resolver. It also registers beans for HTTP trace
 * storage, a handler context, a Consul load balancer and an email handler, each only when no bean
 * of that type exists yet. The Consul bean also needs ConsulClient on the classpath and Consul
 * enabled. The email bean needs the mail and FreeMarker classes and the mail "from" property.
 * @ConfigurationPropertiesScan binds property classes in the properties package, FileProperties
 * among them. @ExcludeComponentScan matches the exclude filter used by BravaraCloudApplication, so
 * component scanning does not pick this class up.
 */
package com.bravara.cloud.core.annotation;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.config.web.WebMvcAutoConfiguration;
import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseEmailHandler;
import com.bravara.cloud.core.loadbalancer.ConsulLoadBalancer;
import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.core.resolver.MvcHandlerExceptionResolver;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * Web MVC增强配置
 */
@ConfigurationPropertiesScan("com.bravara.cloud.core.properties")
@EnableAsync
@ExcludeComponentScan
@Configuration
public class WebMvcEnhanceAutoConfiguration extends WebMvcAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(WebMvcEnhanceAutoConfiguration.class);

    /**
     * Bound through the properties scan on this class; its handler, location and prefix shape the
     * file mapping below.
     */
    @Resource
    private FileProperties properties;

    /**
     * 添加URL资源处理
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler(properties.getHandler() + "/**").addResourceLocations("file:" + this.properties.getLocation() + properties.getPrefix() + "/");
    }

    /**
     * 处理扩展异常解析器
     */
    @Override
    public void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        log.debug("Configuring extend handler exception resolvers");
        log.info("Bean '{}' has been injected", MvcHandlerExceptionResolver.class.getName());
        // Extension resolvers go after the default ones, so this resolver only gets exceptions the
        // defaults leave unresolved.
        resolvers.add(new MvcHandlerExceptionResolver());
    }

    @Bean
    @ConditionalOnMissingBean
    public HttpTraceRepository httpTraceRepository() {
        // Gives the actuator somewhere to keep HTTP traces when the application defines no
        // repository of its own; entries live only in memory.
        return new InMemoryHttpTraceRepository();
    }

    @Bean
    @ConditionalOnMissingBean
    public HandlerContext handlerContext() {
        log.info("Bean '{}' has been injected", HandlerContext.class.getName());
        return new HandlerContext();
    }

    @Bean
    @ConditionalOnClass(name = "com.ecwid.consul.v1.ConsulClient")
    @ConditionalOnConsulEnabled
    @ConditionalOnMissingBean
    public ConsulLoadBalancer consulLoadBalancer() {
        log.info("Bean '{}' has been injected", ConsulLoadBalancer.class.getName());
        return new ConsulLoadBalancer();
    }

    @Bean
    @ConditionalOnClass(name = {"org.springframework.mail.javamail.JavaMailSender", "org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer"})
    @ConditionalOnMissingBean
    @ConditionalOnProperty("spring.mail.properties.mail.from")
    public BaseEmailHandler emailHandler(JavaMailSender javaMailSender, FreeMarkerConfigurer freeMarkerConfigurer) {
        log.info("Bean '{}' has been injected", BaseEmailHandler.class.getName());
        return new BaseEmailHandler(javaMailSender, freeMarkerConfigurer);
    }
}
