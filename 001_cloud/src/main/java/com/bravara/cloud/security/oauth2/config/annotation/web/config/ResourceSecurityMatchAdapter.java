/*
 * Configurer applied to HttpSecurity that controls which requests a security filter chain handles
 * and how. Permit-all patterns are allowed without authentication, authorize patterns require an
 * authenticated user, and both sets are also added to the chain's request matchers. The fluent
 * setters must be called before configure runs, because configure reads the arrays only at that
 * point.
 */
package com.bravara.cloud.security.oauth2.config.annotation.web.config;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.DefaultSecurityFilterChain;

public class ResourceSecurityMatchAdapter extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {
    private String[] authorize = ArrayUtils.EMPTY_STRING_ARRAY;
    private String[] permitAll = ArrayUtils.EMPTY_STRING_ARRAY;

    public ResourceSecurityMatchAdapter setAuthorize(String... authorize) {
        this.authorize = authorize;
        return this;
    }

    public ResourceSecurityMatchAdapter setPermitAll(String... permitAll) {
        this.permitAll = permitAll;
        return this;
    }

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // A null or empty array skips its whole block, so neither its access rule nor its matcher
        // is added. Permit-all rules are registered before the authenticated rules and so are
        // checked first.
        if (ArrayUtils.isNotEmpty(permitAll)) {
            http
                    .authorizeRequests()
                    .antMatchers(permitAll).permitAll()
                    .and()
                    .requestMatchers()
                    .antMatchers(permitAll);
        }
        if (ArrayUtils.isNotEmpty(authorize)) {
            http
                    .authorizeRequests()
                    .antMatchers(authorize).authenticated()
                    .and()
                    .requestMatchers()
                    .antMatchers(authorize);
        }
    }
}
