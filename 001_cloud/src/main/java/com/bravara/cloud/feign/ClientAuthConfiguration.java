/*
 * Supplies the Feign client wiring: Feign's own annotation contract, an OAuth2 request interceptor
 * for client-credentials setups, an error decoder sharing the OAuth2 client context, and a
 * retryer. The decoder clears the context token on 401 and returns a retryable exception, and the
 * retryer defined here carries out that retry.
 */
package com.bravara.cloud.feign;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.feign.codec.FeignErrorDecoder;

import feign.Contract;
import feign.RequestInterceptor;
import feign.Retryer;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;

/**
 * 客户端配置
 *
 */
@ExcludeComponentScan
@Configuration
@ConditionalOnBean(annotation = FeignClient.class)
@ConditionalOnClass(name = "org.springframework.cloud.openfeign.FeignClient")
public class ClientAuthConfiguration {
    /**
     * Contract.Default reads Feign's native annotations such as RequestLine, not Spring MVC
     * mappings.
     */
    @Bean
    public Contract contract() {
        return new Contract.Default();
    }

    /**
     * Created only when security.oauth2.client.grant-type equals client_credentials.
     */
    @Bean
    @ConditionalOnProperty(name = "security.oauth2.client.grant-type", havingValue = "client_credentials")
    public RequestInterceptor requestInterceptor(OAuth2ClientContext oauth2ClientContext, ClientCredentialsResourceDetails resourceDetails) {
        return new AuthRequestInterceptor(oauth2ClientContext, resourceDetails);
    }

    @Bean
    public FeignErrorDecoder feignErrorDecoder(OAuth2ClientContext oauth2ClientContext) {
        return new FeignErrorDecoder(oauth2ClientContext);
    }

    @Bean
    public Retryer retryer() {
        // Starts from a 100 ms wait with a 3 second ceiling and allows at most 2 attempts in
        // total, so a failed request is retried once.
        return new Retryer.Default(100, TimeUnit.SECONDS.toMillis(3), 2);
    }
}
