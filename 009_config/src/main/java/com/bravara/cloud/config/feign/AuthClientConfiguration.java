/*
 * Supplies Feign client beans, registered only when the context holds a bean annotated with
 * FeignClient: a default contract, an error decoder that maps failed responses to exceptions, full
 * logging, and, for client credentials, an OAuth2 request interceptor.
 */
package com.bravara.cloud.config.feign;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.feign.AuthRequestInterceptor;

import feign.Contract;
import feign.Logger;
import feign.RequestInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;

@Configuration
@ConditionalOnBean(annotation = FeignClient.class)
@ExcludeComponentScan
public class AuthClientConfiguration {

    /**
     * 设置 Contract 为 Contract.Default 默认契约
     */
    @Bean
    public Contract feignContract() {
        // Contract.Default reads Feign's own annotations such as RequestLine rather than Spring
        // MVC mappings, so client interfaces must be written with those.
        return new Contract.Default();
    }

    /**
     * Only created when security.oauth2.client.grant-type is client_credentials; otherwise no such
     * interceptor exists.
     */
    @Bean
    @ConditionalOnProperty(name = "security.oauth2.client.grant-type", havingValue = "client_credentials")
    public RequestInterceptor oauth2FeignRequestInterceptor(OAuth2ClientContext oAuth2ClientContext,
                                                            ClientCredentialsResourceDetails resource) {
        return new AuthRequestInterceptor(oAuth2ClientContext, resource);
    }

    @Bean
    public FeignErrorDecoder feignErrorDecoder() {
        return new FeignErrorDecoder();
    }

    @Bean
    public Logger.Level feignLoggerLevel() {
        // FULL logs headers, bodies and metadata of requests and responses.
        return Logger.Level.FULL;
    }
}
