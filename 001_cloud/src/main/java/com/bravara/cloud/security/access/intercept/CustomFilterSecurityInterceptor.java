/*
 * Filter that runs URL authorization through Spring Security's AbstractSecurityInterceptor: the
 * supplied metadata source yields the attributes a request needs, and the decision manager grants
 * it or throws before the chain continues. The parent's before, finally and after hooks must keep
 * this order around the chain.
 */
package com.bravara.cloud.security.access.intercept;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

/**
 * 自定义资源权限拦截: 由 metadata source 取 URL 所需权限, 交 decision manager 决策
 */
public class CustomFilterSecurityInterceptor extends AbstractSecurityInterceptor implements Filter {
    private final FilterInvocationSecurityMetadataSource securityMetadataSource;

    public CustomFilterSecurityInterceptor(AccessDecisionManager accessDecisionManager,
                                           FilterInvocationSecurityMetadataSource securityMetadataSource) {
        this.securityMetadataSource = securityMetadataSource;
        // Stored in the parent, which consults it during beforeInvocation.
        setAccessDecisionManager(accessDecisionManager);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        FilterInvocation fi = new FilterInvocation(request, response, chain);
        // A refusal throws here, so the chain never runs; a null token means no attributes applied
        // to the request.
        InterceptorStatusToken token = beforeInvocation(fi);
        try {
            fi.getChain().doFilter(fi.getRequest(), fi.getResponse());
        } finally {
            // Restores the security context if a run-as replacement was made, even when the chain
            // throws.
            super.finallyInvocation(token);
        }
        // Reached only after a normal return; with a null result after-invocation checks have
        // nothing to filter.
        super.afterInvocation(token, null);
    }

    @Override
    public Class<?> getSecureObjectClass() {
        // Lets the parent and its voters confirm they support FilterInvocation.
        return FilterInvocation.class;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return securityMetadataSource;
    }
}
