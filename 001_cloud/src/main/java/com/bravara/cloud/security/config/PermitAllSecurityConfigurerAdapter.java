/*
 * Security configurer that, when applied to HttpSecurity, inserts the filter given at construction
 * just ahead of OAuth2AuthenticationProcessingFilter, so that filter sees each request before
 * OAuth2 token authentication runs.
 */
package com.bravara.cloud.security.config;

import javax.servlet.Filter;

import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationProcessingFilter;
import org.springframework.security.web.DefaultSecurityFilterChain;

public class PermitAllSecurityConfigurerAdapter extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {
    private final Filter filter;

    public PermitAllSecurityConfigurerAdapter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public void configure(HttpSecurity http) {
        http.addFilterBefore(this.filter, OAuth2AuthenticationProcessingFilter.class);
    }
}
