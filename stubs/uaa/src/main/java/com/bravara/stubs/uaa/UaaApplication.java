/*
 * STAND-IN for the OAuth2 authorization server ("uaa") the services sign in with; a sign-in service is not rebuilt.
 * It is the plain spring-security-oauth2 authorization server (@EnableAuthorizationServer) issuing HMAC-signed JWTs
 * (JwtAccessTokenConverter) for the password, client_credentials, refresh_token and authorization_code grants, with
 * the clients and users of its own settings (application.yml, prefix "uaa"), and also the users of the account
 * service's database (spring.datasource: sy_user by a USERNAME/MOBILE/EMAIL identifier of sy_user_auth, authorities
 * ROLE_ + sy_role.sn), so that users the account service registers can sign in. Endpoints: /uaa/oauth/token,
 * /uaa/oauth/token_key, /uaa/oauth/check_token, /uaa/oauth/authorize (Basic sign-in, clients with auto-approve).
 * It registers in Consul as service "uaa" (the services' load-balanced RestTemplate). Clients registered through the
 * client registry (ClientRegistry, /uaa/clients/**, what the admin service's SignClient calls) sign in too.
 */
package com.bravara.stubs.uaa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

import static org.springframework.util.StringUtils.commaDelimitedListToStringArray;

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
        /** The account service's database, whose users sign in too; none when url is unset. */
        private AccountDb accountDb = new AccountDb();
    }

    @Data
    public static class AccountDb {
        private String url, username, password;
    }

    @Data
    public static class Client {
        private String clientId, secret;
        private List<String> grantTypes = new ArrayList<>(), scopes = new ArrayList<>(), authorities = new ArrayList<>(),
                redirectUris = new ArrayList<>();
        private boolean autoApprove;
        private int accessTokenValidity = 43200, refreshTokenValidity = 2592000;
    }

    @Data
    public static class Account {
        private String username, password;
        private List<String> authorities = new ArrayList<>();
    }

    /** HTTP Basic sign-in for /oauth/authorize (authorization_code grant), with the same users. */
    @Configuration
    @Order(SecurityProperties.BASIC_AUTH_ORDER)
    static class AuthorizeSignIn extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(HttpSecurity http) throws Exception {
            http.requestMatchers().antMatchers("/oauth/authorize").and()
                    .authorizeRequests().anyRequest().authenticated().and().httpBasic();
        }
    }

    /** The client registry takes a bearer token of this server. */
    @Configuration
    @EnableResourceServer
    static class RegistryResource extends ResourceServerConfigurerAdapter {
        private final JwtAccessTokenConverter converter;

        RegistryResource(JwtAccessTokenConverter converter) {
            this.converter = converter;
        }

        @Override
        public void configure(ResourceServerSecurityConfigurer resources) {
            resources.tokenStore(new JwtTokenStore(converter));
        }

        @Override
        public void configure(HttpSecurity http) throws Exception {
            http.requestMatchers().antMatchers("/clients/**").and().authorizeRequests().anyRequest().authenticated();
        }
    }

    @Slf4j
    @Configuration
    @EnableAuthorizationServer
    @EnableConfigurationProperties(UaaProperties.class)
    static class AuthorizationServer extends AuthorizationServerConfigurerAdapter {
        private final UaaProperties properties;
        private final PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
        private static final String ACCOUNT_USER = "select u.username, u.password, u.enabled,"
                + " group_concat(concat('ROLE_', r.sn)) from sy_user u join sy_user_auth a on a.user_id = u.id"
                + " left join sy_user_role ur on ur.user_id = u.id left join sy_role r on r.id = ur.role_id"
                + " where a.identifier = ? and a.sign_type in ('USERNAME', 'MOBILE', 'EMAIL')"
                + " group by u.id, u.username, u.password, u.enabled";
        private final UserDetailsService users;
        private final ClientRegistry registry;

        AuthorizationServer(UaaProperties properties, ClientRegistry registry) {
            this.properties = properties;
            this.registry = registry;
            InMemoryUserDetailsManager manager = new InMemoryUserDetailsManager();
            properties.getUsers().forEach(u -> manager.createUser(User.withUsername(u.getUsername())
                    .password(encoded(u.getPassword())).authorities(u.getAuthorities().toArray(new String[0])).build()));
            this.users = username -> manager.userExists(username) ? manager.loadUserByUsername(username)
                    : accountUser(username);
        }

        /** A user of the account service's database (BCrypt hash, roles ROLE_ + sn), or not found. */
        private UserDetails accountUser(String identifier) {
            AccountDb db = properties.getAccountDb();
            if (db.getUrl() != null) {
                try (Connection c = DriverManager.getConnection(db.getUrl(), db.getUsername(), db.getPassword());
                     PreparedStatement query = c.prepareStatement(ACCOUNT_USER)) {
                    query.setString(1, identifier);
                    try (ResultSet u = query.executeQuery()) {
                        if (u.next()) return User.withUsername(u.getString(1)).password("{bcrypt}" + u.getString(2))
                                .disabled(!u.getBoolean(3)).authorities(commaDelimitedListToStringArray(u.getString(4))).build();
                    }
                } catch (SQLException e) {
                    log.warn("account users unavailable: {}", e.getMessage());
                }
            }
            throw new UsernameNotFoundException(identifier);
        }

        /** The users of the settings, also in place of Boot's generated default user. */
        @Bean
        public UserDetailsService userDetailsService() {
            return users;
        }

        static String encoded(String secret) {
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
            // the clients of the settings, then the apps of the client registry
            configurer.withClientDetails(registry::load);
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
