/*
 * Inserts a filter just before the OAuth2 token processing filter, defaulting to a
 * PermitAllOncePerRequestFilter when none has been set.
 */
package com.bravara.cloud.security.config.annotation;

import com.bravara.cloud.security.web.filter.PermitAllOncePerRequestFilter;

import java.util.Objects;

import javax.servlet.Filter;

import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationProcessingFilter;
import org.springframework.security.web.DefaultSecurityFilterChain;

public class OAuth2AuthenticationSecurityConfigurerAdapter extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {
    private Filter filter;

    @Override
    public void configure(HttpSecurity http) {
        if (Objects.isNull(filter)) filter = new PermitAllOncePerRequestFilter();
        http.addFilterBefore(filter, OAuth2AuthenticationProcessingFilter.class);
    }

    /**
     * Takes effect only if called before configure, which fills the field with the default when it
     * is still null.
     */
    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
