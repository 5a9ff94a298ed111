package com.bravara.cloud.security.oauth2.config.annotation.web.config;

import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.security.oauth2.provider.error.OAuth2AccessDeniedHandler;
import com.bravara.cloud.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;

@Configuration
@org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer
public class ResourceServerAutoConfiguration extends ResourceServerConfigurerAdapter {
    /**
     * Base path of the actuator endpoints, defaulting to /actuator. Every path under it is added
     * to the chain's request matchers so actuator requests reach the endpoint rules.
     */
    @Value("${management.endpoints.web.base-path:/actuator}")
    private String actuatorPath;
    private ResourceSecurityMatchAdapter resourceSecurityMatchAdapter;

    public ResourceServerAutoConfiguration() {
    }

    @Autowired(required = false)
    public ResourceServerAutoConfiguration(ResourceSecurityMatchAdapter resourceSecurityMatchAdapter) {
        this.resourceSecurityMatchAdapter = resourceSecurityMatchAdapter;
    }

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) {
        resources
                .authenticationEntryPoint(new OAuth2AuthenticationEntryPoint())
                .accessDeniedHandler(new OAuth2AccessDeniedHandler());
    }

    /**
     * Rule order matters: OPTIONS requests and the health and info endpoints are permitted before
     * the catch-all actuator rule. That rule requires a ROLE_-prefixed ADMIN or ACTUATOR
     * authority. Frame options are limited to same origin.
     */
    @Override
    public void configure(HttpSecurity http) throws Exception {
        // The default adapter is stored in the field, so a later call reuses it instead of
        // building another.
        if (Objects.isNull(resourceSecurityMatchAdapter)) {
            resourceSecurityMatchAdapter = new ResourceSecurityMatchAdapter();
            resourceSecurityMatchAdapter.setAuthorize("/api/v1/**");
        }
        // @formatter:off
        http
                .apply(resourceSecurityMatchAdapter)
                .and()
                    .authorizeRequests()
                        .antMatchers(HttpMethod.OPTIONS).permitAll()
                        .requestMatchers(EndpointRequest.to(HealthEndpoint.class, InfoEndpoint.class)).permitAll()
                        .requestMatchers(EndpointRequest.toAnyEndpoint()).hasAnyAuthority("ROLE_"+RoleType.ADMIN, "ROLE_"+RoleType.ACTUATOR)
                    .and()
                .requestMatchers()
                    .antMatchers(this.actuatorPath + "/**")
                    .and()
                .headers().frameOptions().sameOrigin();
        // @formatter:on
    }
}
