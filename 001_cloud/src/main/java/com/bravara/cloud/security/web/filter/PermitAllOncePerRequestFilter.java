/*
 * Filter that passes a request on unchanged unless its Bearer token fails
 * SecurityUtils.parseToken; then downstream filters get a wrapper in which the Authorization
 * header reads as absent.
 */
package com.bravara.cloud.security.web.filter;

import com.bravara.cloud.security.SecurityUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs before the OAuth2 token filter and hides a bearer token that cannot be read, so a permitAll
 * path is not refused for it; a path that needs authentication then fails as having no token.
 */
public class PermitAllOncePerRequestFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // Passes through with no header, another scheme such as Basic, or a token that parses; the
        // prefix check is case-sensitive, so a lowercase bearer is also passed on unchanged.
        if (header == null || !header.startsWith(OAuth2AccessToken.BEARER_TYPE) || readable(header.substring(OAuth2AccessToken.BEARER_TYPE.length()).trim())) {
            chain.doFilter(request, response);
            return;
        }
        // Hides both single and multi-valued lookups, matching the name case-insensitively as HTTP
        // header names are.
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getHeader(String name) {
                return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) ? null : super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                return HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) ? Collections.emptyEnumeration() : super.getHeaders(name);
            }
        }, response);
    }

    /**
     * Any exception, checked or runtime, counts as unreadable; the parsed value itself is not
     * used.
     */
    private boolean readable(String token) {
        try {
            SecurityUtils.parseToken(token);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
