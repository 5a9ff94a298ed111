/*
 * Feign interceptor that leaves all work to the Spring OAuth2 parent, which obtains the
 * client-credentials token through the given context and attaches it to each request.
 */
package com.bravara.cloud.feign;

import org.springframework.cloud.security.oauth2.client.feign.OAuth2FeignRequestInterceptor;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsResourceDetails;

/**
 * Feign 客户端认证拦截器: 以 client_credentials 方式取得令牌, 加入请求头 Authorization: Bearer
 */
public class AuthRequestInterceptor extends OAuth2FeignRequestInterceptor {

    public AuthRequestInterceptor(OAuth2ClientContext oAuth2ClientContext, ClientCredentialsResourceDetails resource) {
        super(oAuth2ClientContext, resource);
    }
}
