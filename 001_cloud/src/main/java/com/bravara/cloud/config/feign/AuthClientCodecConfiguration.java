/*
 * Supplies Feign client settings whenever a bean annotated with @FeignClient is present. It
 * switches clients to Feign's own annotation contract and registers the package's JacksonEncoder
 * and JacksonDecoder as beans. It logs full request and response detail. An OAuth2 interceptor is
 * added only when the client grant type is configured as client_credentials, so each outgoing call
 * then carries a bearer token obtained for this service itself.
 */
package com.bravara.cloud.config.feign;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;

import feign.Contract;
import feign.RequestInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.security.oauth2.client.feign.OAuth2FeignRequestInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;

@Configuration
@ConditionalOnBean(annotation = FeignClient.class)
@ExcludeComponentScan
public class AuthClientCodecConfiguration {
    private static final Logger log = LoggerFactory.getLogger(AuthClientCodecConfiguration.class);

    @Bean
    public Contract feignContract() {
        // Contract.Default replaces Spring MVC parsing, so client interfaces using this
        // configuration must declare calls with Feign's @RequestLine and @Param rather than
        // @RequestMapping.
        return new Contract.Default();
    }

    @Bean
    @ConditionalOnProperty(name = "security.oauth2.client.grant-type", havingValue = "client_credentials")
    public RequestInterceptor oauth2FeignRequestInterceptor(OAuth2ClientContext oAuth2ClientContext, ClientCredentialsResourceDetails resource) {
        // The interceptor reuses the token held in the OAuth2ClientContext and fetches a new one
        // with the resource details when it is absent or expired. It then sets the Authorization
        // header.
        return new OAuth2FeignRequestInterceptor(oAuth2ClientContext, resource);
    }

    @Bean
    public JacksonEncoder jacksonEncoder() {
        return new JacksonEncoder();
    }

    @Bean
    public JacksonDecoder jacksonDecoder() {
        return new JacksonDecoder();
    }

    @Bean
    public feign.Logger.Level feignLoggerLevel() {
        // FULL logs headers, bodies and metadata of each request and response, and appears only
        // when the client's logger is at debug level.
        return feign.Logger.Level.FULL;
    }
}
