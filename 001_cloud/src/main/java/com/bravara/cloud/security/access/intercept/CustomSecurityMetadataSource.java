/*
 * Looks up the access attributes for a request by testing it against URL patterns held in a map
 * supplied at construction. The first key, in the map's own iteration order, whose Ant pattern
 * matches the request supplies the attributes, and null comes back when none match.
 */
package com.bravara.cloud.security.access.intercept;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class CustomSecurityMetadataSource implements FilterInvocationSecurityMetadataSource {
    private static final Logger log = LoggerFactory.getLogger(CustomSecurityMetadataSource.class);

    private final Map<String, Collection<ConfigAttribute>> authorities;

    public CustomSecurityMetadataSource(Map<String, Collection<ConfigAttribute>> authorities) {
        this.authorities = authorities;
    }

    // 获取当前URL所需要的权限列表
    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
        HttpServletRequest request = ((FilterInvocation) object).getRequest();
        return authorities.keySet()
                .stream()
                .peek(url -> log.trace("url matching: {} >>> {}", request.getRequestURI(), url))
                .filter(url -> new AntPathRequestMatcher(url).matches(request))
                .findFirst()
                .map(authorities::get)
                .orElse(null);
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        // No combined list of attributes is offered.
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        // Accepts FilterInvocation and its subtypes, matching the cast in getAttributes.
        return FilterInvocation.class.isAssignableFrom(clazz);
    }
}
