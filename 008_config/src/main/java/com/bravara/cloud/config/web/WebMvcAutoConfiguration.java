/*
 * Customizes Spring MVC so that JSON conversion uses one shared JSONObjectMapper with date-time
 * support. It replaces the default exception resolver chain with three resolvers in a fixed order.
 * It also provides an async task executor and, when no RestTemplate bean exists, a load-balanced
 * RestTemplate with a custom error handler.
 */
package com.bravara.cloud.config.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.kit.json.JSONObjectMapper;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

/**
 * WebMvc 自动配置
 */
@ExcludeComponentScan
@Configuration(proxyBeanMethods = false)
public class WebMvcAutoConfiguration implements WebMvcConfigurer {
    private final ObjectMapper objectMapper = new JSONObjectMapper().useDateTime();

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // filter comes before peek, and findAny stops a sequential stream at the first match, so
        // only the first Jackson converter gets the mapper. A new converter is appended only when
        // none is present.
        converters.stream()
                .filter(converter -> converter instanceof MappingJackson2HttpMessageConverter)
                .map(MappingJackson2HttpMessageConverter.class::cast)
                .peek(converter -> converter.setObjectMapper(objectMapper))
                .findAny()
                .orElseGet(() -> {
                    MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter(objectMapper);
                    converters.add(converter);
                    return converter;
                });
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        // Overriding this method drops Spring's default resolvers, so this one is set up by hand.
        // The context must be set before afterPropertiesSet, which discovers @ControllerAdvice
        // beans. The Jackson converter is added before initialization so error bodies use the
        // shared mapper.
        ExceptionHandlerExceptionResolver exceptionHandlerResolver = new ExceptionHandlerExceptionResolver();
        exceptionHandlerResolver.setApplicationContext(applicationContext);
        exceptionHandlerResolver.getMessageConverters().add(new MappingJackson2HttpMessageConverter(objectMapper));
        exceptionHandlerResolver.afterPropertiesSet();
        // List order is the order tried: @ExceptionHandler methods first, then @ResponseStatus,
        // then the catch-all mapping.
        resolvers.add(exceptionHandlerResolver);
        resolvers.add(new ResponseStatusExceptionResolver());
        resolvers.add(new DefaultHandlerExceptionResolver());
    }

    @Bean
    public Executor threadPoolTaskExecutor() {
        // Tasks first occupy the 8 core threads, then queue up to 200, and only then grow the pool
        // toward 500 threads. Beyond that the submitting thread runs the task itself. Idle threads
        // above the core count are kept for 3000 seconds.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        //核心线程数
        executor.setCorePoolSize(8);
        //最大线程数
        executor.setMaxPoolSize(500);
        //队列最大长度
        executor.setQueueCapacity(200);
        //线程池维护线程所允许的空闲时间
        executor.setKeepAliveSeconds(3000);
        //关闭时等待任务完成
        executor.setWaitForTasksToCompleteOnShutdown(true);
        // 线程名前缀
        executor.setThreadNamePrefix("AsyncTaskExecutor-");
        // 拒绝策略: 由调用线程执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @LoadBalanced
    @Bean
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        // With @LoadBalanced, host names in request URLs are resolved as service names through the
        // load balancer; the bean is skipped when another RestTemplate is already defined.
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(new RestResponseErrorHandler());
        return restTemplate;
    }
}
