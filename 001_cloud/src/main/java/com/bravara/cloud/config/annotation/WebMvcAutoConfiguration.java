/*
 * Spring MVC configuration that replaces the default message converters with a fixed ordered list
 * using the project's JSON mapper and adds the project's exception resolver. It also registers an
 * async thread-pool executor and an application context helper as beans, and enables Spring's
 * asynchronous method support.
 */
package com.bravara.cloud.config.annotation;

import com.bravara.cloud.core.json.JSONObjectMapper;
import com.bravara.cloud.core.web.helper.ApplicationContextHelper;
import com.bravara.cloud.core.web.resolver.ExceptionResolver;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * MVC配置
 */
@Slf4j
@Configuration
@EnableAsync
public class WebMvcAutoConfiguration implements WebMvcConfigurer {

    /**
     * Builds a new Jackson converter on each call, using the project's mapper as configured by
     * useDateTime().
     */
    private MappingJackson2HttpMessageConverter jackson2HttpMessageConverter() {
        MappingJackson2HttpMessageConverter jackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
        jackson2HttpMessageConverter.setObjectMapper(new JSONObjectMapper().useDateTime());
        return jackson2HttpMessageConverter;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        log.debug("Extend messageConverters jackson2HttpMessageConverter.");
        // Clearing first discards Spring's defaults and any converter added earlier, so only the
        // ones below are used, tried in this order for each body.
        converters.clear();
        converters.add(new ByteArrayHttpMessageConverter());
        // Explicit UTF-8 so plain string bodies are not written in this converter's default
        // ISO-8859-1.
        converters.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));
        converters.add(new ResourceHttpMessageConverter());
        converters.add(new ResourceRegionHttpMessageConverter());
        converters.add(new SourceHttpMessageConverter<>());
        converters.add(new AllEncompassingFormHttpMessageConverter());
        // Placed before the XML converter, so JSON wins when both can handle a type and the client
        // accepts either.
        converters.add(jackson2HttpMessageConverter());
        converters.add(new MappingJackson2XmlHttpMessageConverter());
    }

    /**
     * 处理MVC异常
     *
     * @param exceptionResolvers List<HandlerExceptionResolver>
     */
    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Once this list is non-empty Spring does not add its default exception resolvers, so MVC
        // exceptions reach only the resolvers here.
        exceptionResolvers.add(new ExceptionResolver());
    }


    @Bean
    public Executor threadPoolTaskExecutor() {
        log.debug("Configuring threadPoolTaskExecutor.");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Threads grow from 5 toward 500 only after the 200-slot queue is full; when both are
        // full, CallerRunsPolicy runs the task on the submitting thread.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(500);
        executor.setQueueCapacity(200);
        // Idle threads above the core size are kept 3000 seconds, 50 minutes, before ending.
        executor.setKeepAliveSeconds(3000);
        // On shutdown running and queued tasks are allowed to finish instead of being interrupted.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setThreadNamePrefix("AsyncTaskExecutor-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Creates the underlying pool now, before the bean is handed to the container.
        executor.initialize();
        return executor;
    }

    @Bean
    public ApplicationContextHelper applicationContextHelper() {
        return new ApplicationContextHelper();
    }
}
