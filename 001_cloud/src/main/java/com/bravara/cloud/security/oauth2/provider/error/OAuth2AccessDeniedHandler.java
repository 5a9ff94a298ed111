/*
 * Handles access denials on the resource server. It logs the message at debug level and writes a
 * JSON error body built from the exception's CustomOAuth2Exception summary through ServletKit.
 */
package com.bravara.cloud.security.oauth2.provider.error;

import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.oauth2.provider.error.AbstractOAuth2SecurityExceptionHandler;
import org.springframework.security.web.access.AccessDeniedHandler;

public class OAuth2AccessDeniedHandler extends AbstractOAuth2SecurityExceptionHandler implements AccessDeniedHandler {
    private static final Logger log = LoggerFactory.getLogger(OAuth2AccessDeniedHandler.class);

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException authException) {
        log.debug("Authorization request failed: {}", authException.getMessage());
        // Denied requests receive status 401 (UNAUTHORIZED). The status is set before rendering so
        // it is already in place when the body is written.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        ServletKit.renderJson(response, new CustomOAuth2Exception(authException).getSummaryObject());
    }
}
