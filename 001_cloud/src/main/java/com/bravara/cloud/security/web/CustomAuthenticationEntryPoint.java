/*
 * Turns authentication failures into an HTTP 401 response with a JSON body, choosing a detailed
 * code from the exception's type. commence logs the exception class and message, maps the type to
 * an ExceptionStatus and sets the status. It then hands the body to ServletKit.renderJson and does
 * not call the parent entry point.
 */
package com.bravara.cloud.security.web;

import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.exception.ExceptionStatus;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;

public class CustomAuthenticationEntryPoint extends OAuth2AuthenticationEntryPoint {
    private static final Logger log = LoggerFactory.getLogger(CustomAuthenticationEntryPoint.class);

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) {
        log.warn("[{}]: {}", authException.getClass().getSimpleName(), authException.getMessage());

        // The first matching instanceof wins; each branch maps one Spring Security exception type,
        // and subclasses of that type land in the same branch.
        ExceptionStatus status;
        if (authException instanceof InsufficientAuthenticationException) {
            status = ExceptionStatus.INSUFFICIENT_AUTHENTICATION;
        } else if (authException instanceof AuthenticationCredentialsNotFoundException) {
            // Missing credentials are reported as client not found, code 40101.
            status = ExceptionStatus.CLIENT_NOT_FOUND;
        } else if (authException instanceof BadCredentialsException) {
            status = ExceptionStatus.BAD_CREDENTIALS;
        } else if (authException instanceof CredentialsExpiredException) {
            status = ExceptionStatus.CREDENTIALS_EXPIRED;
        } else if (authException instanceof AccountExpiredException) {
            status = ExceptionStatus.ACCOUNT_EXPIRED;
        } else if (authException instanceof UsernameNotFoundException) {
            status = ExceptionStatus.USERNAME_NOT_FOUND;
        } else {
            // Any other AuthenticationException gets the generic code 401, "Unauthorized".
            status = ExceptionStatus.UNAUTHORIZED;
        }
        // HTTP status is 401 in every branch and only the body's code varies:
        // UsernameNotFoundException gives status 401 with code 40113 and error "Username not
        // found".
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        // Same shape as the access-denied JSON body plus an error field; the timestamp is epoch
        // milliseconds as a string.
        ServletKit.renderJson(response, JSON.JSONObject()
                .put("path", request.getServletPath())
                .put("code", status.getValue())
                .put("error", status.getReasonPhrase())
                .put("message", authException.getMessage())
                .put("timestamp", String.valueOf(new Date().getTime()))
        );
    }


}
