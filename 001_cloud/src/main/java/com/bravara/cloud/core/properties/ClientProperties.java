/*
 * Binds OAuth2 client settings under the "security.oauth2.client" prefix into a Lombok data
 * holder, with defaults for the secret, both authentication schemes and the token parameter name.
 */
package com.bravara.cloud.core.properties;

import java.util.UUID;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.security.oauth2.common.AuthenticationScheme;

@ConfigurationProperties(ClientProperties.PREFIX)
@EnableConfigurationProperties(ClientProperties.class)
@Data
public class ClientProperties {
    public final static String PREFIX = "security.oauth2.client";

    private String clientId;
    /**
     * When no secret is configured, a random UUID string is used, so the value differs on every
     * startup.
     */
    private String clientSecret = UUID.randomUUID().toString();

    private String accessTokenUri;
    private String userAuthorizationUri;
    private String grantType;

    private AuthenticationScheme clientAuthenticationScheme = AuthenticationScheme.header;
    private AuthenticationScheme authorizationScheme = AuthenticationScheme.header;
    private String tokenName = "access_token";
}
