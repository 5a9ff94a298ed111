/*
 * Adds a custom authorization filter to an HttpSecurity chain, placed ahead of Spring's
 * FilterSecurityInterceptor. Callers pass either a ready filter or a map of URL patterns to
 * required attributes. With the map, configure assembles a CustomFilterSecurityInterceptor from
 * the URL-matching metadata source and the all-attributes decision manager.
 */
package com.bravara.cloud.security.config.annotation;

import com.bravara.cloud.security.access.CustomAccessDecisionManager;
import com.bravara.cloud.security.access.intercept.CustomFilterSecurityInterceptor;
import com.bravara.cloud.security.access.intercept.CustomSecurityMetadataSource;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.config.annotation.SecurityConfigurerAdapter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;

/**
 * 自定义资源权限决策
 */
public class FilterSecurityConfigurerAdapter extends SecurityConfigurerAdapter<DefaultSecurityFilterChain, HttpSecurity> {
    /**
     * Holds the supplied filter, or the built one after configure. The authorities map is read
     * only while this is still null.
     */
    private Filter filter;
    private Map<String, Collection<ConfigAttribute>> authorities;

    public FilterSecurityConfigurerAdapter(Filter filter) {
        this.filter = filter;
    }

    public FilterSecurityConfigurerAdapter(Map<String, Collection<ConfigAttribute>> authorities) {
        this.authorities = authorities;
    }

    @Override
    public void configure(HttpSecurity http) {
        // Only the map constructor leaves the filter null, so a filter is built here just in that
        // case.
        if (Objects.isNull(filter)) {
            filter = new CustomFilterSecurityInterceptor(
                    new CustomAccessDecisionManager(),
                    new CustomSecurityMetadataSource(authorities)
            );
        }
        http.addFilterBefore(filter, FilterSecurityInterceptor.class);
    }
}
