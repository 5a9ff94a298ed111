/*
 * STAND-IN for the OAuth2 authorization server ("uaa") the services sign in with; a sign-in service is not rebuilt.
 * It is the plain spring-security-oauth2 authorization server (@EnableAuthorizationServer) issuing HMAC-signed JWTs
 * (JwtAccessTokenConverter) for the password, client_credentials and refresh_token grants, with the clients and
 * users of its own settings (application.yml, prefix "uaa"). Endpoints: /uaa/oauth/token, /uaa/oauth/token_key,
 * /uaa/oauth/check_token. It registers in Consul as service "uaa" (the services' load-balanced RestTemplate).
 */
package com.bravara.stubs.uaa;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.builders.InMemoryClientDetailsServiceBuilder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

@SpringBootApplication
public class UaaApplication {
    public static void main(String[] args) {
        SpringApplication.run(UaaApplication.class, args);
    }

    @Data
    @ConfigurationProperties("uaa")
    public static class UaaProperties {
        /** HMAC key the tokens are signed with; resource servers verify with the same key-value. */
        private String signingKey;
        private List<Client> clients = new ArrayList<>();
        private List<Account> users = new ArrayList<>();
    }

    @Data
    public static class Client {
        private String clientId, secret;
        private List<String> grantTypes = new ArrayList<>(), scopes = new ArrayList<>(), authorities = new ArrayList<>();
        private int accessTokenValidity = 43200, refreshTokenValidity = 2592000;
    }

    @Data
    public static class Account {
        private String username, password;
        private List<String> authorities = new ArrayList<>();
    }

    @Configuration
    @EnableAuthorizationServer
    @EnableConfigurationProperties(UaaProperties.class)
    static class AuthorizationServer extends AuthorizationServerConfigurerAdapter {
        private final UaaProperties properties;
        private final PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
        private final UserDetailsService users;

        AuthorizationServer(UaaProperties properties) {
            this.properties = properties;
            InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
            properties.getUsers().forEach(u -> manager.createUser(User.withUsername(u.getUsername())
                    .password(encoded(u.getPassword())).authorities(u.getAuthorities().toArray(new String[0])).build()));
            this.users = manager;
        }

        /** The users of the settings, also in place of Boot's generated default user. */
        @Bean
        public UserDetailsService userDetailsService() {
            return users;
        }

        private static String encoded(String secret) {
            return secret.startsWith("{") ? secret : "{noop}" + secret;
        }

        @Bean
        public JwtAccessTokenConverter accessTokenConverter() {
            JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
            converter.setSigningKey(properties.getSigningKey());
            return converter;
        }

        @Override
        public void configure(ClientDetailsServiceConfigurer configurer) throws Exception {
            InMemoryClientDetailsServiceBuilder builder = configurer.inMemory();
            for (Client c : properties.getClients()) {
                builder.withClient(c.getClientId()).secret(encoded(c.getSecret()))
                        .authorizedGrantTypes(c.getGrantTypes().toArray(new String[0]))
                        .scopes(c.getScopes().toArray(new String[0]))
                        .authorities(c.getAuthorities().toArray(new String[0]))
                        .accessTokenValiditySeconds(c.getAccessTokenValidity())
                        .refreshTokenValiditySeconds(c.getRefreshTokenValidity());
            }
        }

        @Override
        public void configure(AuthorizationServerEndpointsConfigurer endpoints) {
            DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
            provider.setUserDetailsService(users);
            provider.setPasswordEncoder(encoder);
            AuthenticationManager passwordGrant = new ProviderManager(provider);
            endpoints.authenticationManager(passwordGrant).userDetailsService(users)
                    .accessTokenConverter(accessTokenConverter()).tokenStore(new JwtTokenStore(accessTokenConverter()));
        }

        @Override
        public void configure(AuthorizationServerSecurityConfigurer security) {
            // The services send client_id/client_secret as form fields (AuthUtils); Basic works too.
            security.allowFormAuthenticationForClients().tokenKeyAccess("isAuthenticated()")
                    .checkTokenAccess("isAuthenticated()");
        }
    }
}
