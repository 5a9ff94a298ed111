/*
 * Spring MVC configuration that sets the converters used for request and response bodies, adds a
 * custom exception resolver, and allows cross-origin calls from any origin. The CORS rules are
 * applied twice: once as MVC mappings and once as a servlet filter that runs first. It also
 * registers shared beans: an async executor, a load-balanced RestTemplate, Redis helpers, and a
 * token provider and email handler that depend on properties. Most of these beans are marked
 * missing-bean conditional, so a bean of the same type defined by the application replaces the one
 * built here.
 */
package com.bravara.cloud.core.annotation;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.core.properties.ClientProperties;
import com.bravara.cloud.config.properties.RibbonProperties;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.core.context.ApplicationContextHold;
import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseEmailHandler;
import com.bravara.cloud.core.resolver.ExceptionResolver;
import com.bravara.cloud.kit.json.JSONObjectMapper;
import com.bravara.cloud.security.TokenProvider;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

/**
 * webmvc 自动配置
 * </p>
 *
 */
@Configuration
@EnableAsync
@EnableConfigurationProperties({ClientProperties.class, RibbonProperties.class})
@ExcludeComponentScan
public class WebMvcAutoConfiguration implements WebMvcConfigurer {
    private final static Logger log = LoggerFactory.getLogger(WebMvcAutoConfiguration.class);
    // Shared by addCorsMappings and corsFilter so both CORS paths allow the same seven verbs,
    // including OPTIONS for preflight requests.
    private static final String[] METHODS = {"OPTIONS", "HEAD", "GET", "PUT", "POST", "DELETE", "PATCH"};

    // Builds a new converter on each call, backed by the project's JSONObjectMapper after
    // useDateTime(); only extendMessageConverters calls it.
    private MappingJackson2HttpMessageConverter jackson2HttpMessageConverter() {
        MappingJackson2HttpMessageConverter jackson2HttpMessageConverter = new MappingJackson2HttpMessageConverter();
        JSONObjectMapper objectMapper = new JSONObjectMapper().useDateTime();
        jackson2HttpMessageConverter.setObjectMapper(objectMapper);
        return jackson2HttpMessageConverter;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        log.debug("Extend messageConverters jackson2HttpMessageConverter");
        // Clearing first drops every converter Spring registered, so only the eight added below
        // remain. Spring tries converters in list order, so a String return value is written by
        // the UTF-8 string converter before Jackson sees it.
        converters.clear();
        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        converters.add(new ResourceHttpMessageConverter());
        converters.add(new ResourceRegionHttpMessageConverter());
        converters.add(new SourceHttpMessageConverter());
        converters.add(new AllEncompassingFormHttpMessageConverter());
        // Sits ahead of the XML converter, so JSON is chosen when a client accepts both formats.
        converters.add(jackson2HttpMessageConverter());
        converters.add(new MappingJackson2XmlHttpMessageConverter());
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // In Spring MVC, adding any resolver here turns off the default exception resolvers, so
        // ExceptionResolver takes over their work.
        exceptionResolvers.add(new ExceptionResolver());
    }

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Covers every path. Credentials stay off alongside the wildcard origin. maxAge 18000 lets
        // browsers cache a preflight result for five hours.
        registry.addMapping("/**")
                .allowCredentials(false)
                .allowedOrigins("*")
                .allowedHeaders("*")
                .allowedMethods(METHODS)
                .maxAge(18000);
    }

    @Bean
    public FilterRegistrationBean corsFilter() {
        log.debug("Configuring cors filter");
        CorsConfiguration corsConfig = new CorsConfiguration();
        corsConfig.setAllowCredentials(false);
        corsConfig.addAllowedOrigin("*");
        corsConfig.addAllowedHeader("*");
        corsConfig.setAllowedMethods(Arrays.asList(METHODS));
        corsConfig.setMaxAge(18000L);
        UrlBasedCorsConfigurationSource urlBaseSource = new UrlBasedCorsConfigurationSource();
        urlBaseSource.registerCorsConfiguration("/**", corsConfig);
        FilterRegistrationBean bean = new FilterRegistrationBean(new CorsFilter(urlBaseSource));
        // Highest precedence puts this filter ahead of every other registered filter, so preflight
        // requests are answered before later filters can reject them.
        bean.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return bean;
    }

    @Bean
    public Executor threadPoolTaskExecutor() {
        log.debug("Configuring thread pool task executor");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(500);
        executor.setQueueCapacity(200);
        // Threads above the core size exit after 3000 idle seconds.
        executor.setKeepAliveSeconds(3000);
        // On shutdown, queued and running tasks finish instead of being dropped.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setThreadNamePrefix("AsyncTaskExecutor-");
        // When 500 threads are busy and the queue is full, the submitting thread runs the task
        // itself, which slows the caller rather than discarding work.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    @Bean
    public ApplicationContextHold applicationContextHold() {
        return new ApplicationContextHold();
    }

    @Bean
    @ConditionalOnMissingBean
    public HandlerContext handlerContext() {
        return new HandlerContext();
    }

    @Bean
    @LoadBalanced
    @ConditionalOnMissingBean
    public RestTemplate restTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(3000);
        factory.setReadTimeout(8000);
        return new RestTemplate(factory);
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisProvider redisProvider(RedisTemplate redisTemplate) {
        log.info("Redis provider has been injected");
        return new RedisProvider(redisTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisHashCache redisHashCache(RedisTemplate redisTemplate) {
        log.info("Redis hash cache has been injected");
        return new RedisHashCache<>(redisTemplate);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty("security.oauth2.client.client-id")
    public TokenProvider tokenProvider() {
        log.debug("Configuring oauth2 token provider");
        return new TokenProvider(restTemplate());
    }

    @Bean
    @ConditionalOnClass({JavaMailSender.class, FreeMarkerConfigurer.class})
    @ConditionalOnMissingBean
    @ConditionalOnProperty("spring.mail.properties.mail.from")
    public BaseEmailHandler emailHandler(JavaMailSender mailSender,
                                         FreeMarkerConfigurer freeMarker) {
        log.debug("Configuring base email handler");
        return new BaseEmailHandler(mailSender, freeMarker);
    }
}
