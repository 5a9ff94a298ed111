/*
 * Spring configuration that is active only when a bean annotated with AdminApplication exists. It
 * extends WebMvcAutoConfiguration and overrides its resource handler registration so that files in
 * a local directory are served over HTTP. It also enables FileProperties binding and defines the
 * Quartz scheduler factory bean.
 */
package com.bravara.cloud.admin.config;

import com.bravara.cloud.admin.AdminApplication;
import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.core.properties.FileProperties;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;

@Configuration
@ConditionalOnBean(annotation = AdminApplication.class)
@EnableConfigurationProperties(FileProperties.class)
public class WebMvcConfigurer extends WebMvcAutoConfiguration {
    @Value("${spring.http.web.resource.handler}")
    private String resourceHandler;
    @Value("${spring.http.web.resource.location}")
    private String resourceLocation;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler(resourceHandler + "/**", resourceLocation + "/**")
                .addResourceLocations("file:" + resourceLocation + "/");
    }

    /**
     * Hook Quartz
     */
    @Bean
    public SchedulerFactoryBean schedulerFactory(@Qualifier("threadPoolTaskExecutor") Executor executor) {
        SchedulerFactoryBean factoryBean = new SchedulerFactoryBean();
        // Quartz jobs run on the executor bean qualified as threadPoolTaskExecutor instead of a
        // thread pool the factory would build on its own.
        factoryBean.setTaskExecutor(executor);
        return factoryBean;
    }
}
