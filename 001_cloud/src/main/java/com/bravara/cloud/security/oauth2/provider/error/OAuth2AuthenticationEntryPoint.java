/*
 * Entry point that Spring Security calls when a request needs authentication it does not have.
 */
package com.bravara.cloud.security.oauth2.provider.error;

import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.provider.error.AbstractOAuth2SecurityExceptionHandler;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * Writes authentication failures (missing or bad token) as the JSON summary built by
 * CustomOAuth2Exception, with status 401.
 */
public class OAuth2AuthenticationEntryPoint extends AbstractOAuth2SecurityExceptionHandler implements AuthenticationEntryPoint {
    private static final Logger log = LoggerFactory.getLogger(OAuth2AuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) {
        // Debug level keeps routine rejections out of normal logs.
        log.debug("Authentication request failed: {}", authException.getMessage());
        // Set before rendering, since a response that is already committed ignores later status
        // changes.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        // The exception is wrapped so its summary object, not the raw exception, becomes the body.
        ServletKit.renderJson(response, new CustomOAuth2Exception(authException).getSummaryObject());
    }
}
