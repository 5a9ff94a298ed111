/*
 * Configures Feign clients, when any @FeignClient bean exists, to send HTTP Basic credentials on
 * every request. The credentials come from the spring.security.user name and password properties,
 * with built-in fallbacks when those are unset. Clients use Feign's own annotation contract and
 * log at BASIC level.
 */
package com.bravara.cloud.config.feign;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;

import feign.Contract;
import feign.auth.BasicAuthRequestInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(annotation = FeignClient.class)
@ExcludeComponentScan
public class BasicAuthConfiguration {

    private static final Logger log = LoggerFactory.getLogger(BasicAuthConfiguration.class);

    /**
     * The fallback after the colon applies only when the property is absent entirely, not when it
     * is set to an empty value.
     */
    @Value("${spring.security.user.name:user}")
    private String username;
    @Value("${spring.security.user.password:123456}")
    private String password;

    @Bean
    public Contract feignContract() {
        return new Contract.Default();
    }

    @Bean
    public BasicAuthRequestInterceptor basicAuthRequestInterceptor() {
        // The interceptor encodes username:password in Base64 and adds it as an Authorization:
        // Basic header to every request.
        return new BasicAuthRequestInterceptor(this.username, this.password);
    }

    @Bean
    public feign.Logger.Level feignLoggerLevel() {
        // BASIC logs only the request method and URL, plus the response status and execution time,
        // without headers or bodies.
        return feign.Logger.Level.BASIC;
    }
}
