/*
 * Answers a denied access with HTTP 403 in one of three ways, chosen per request. Requests that
 * HttpKit.isAjaxWithRequest accepts get a JSON body through ServletKit.renderJson. Other requests
 * are forwarded to an optional error page or sent a plain 403 error. The page is set beforehand
 * through setErrorPage, which checks its form, and handle reads it on each call.
 */
package com.bravara.cloud.security.access;

import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.json.JSON;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.oauth2.provider.error.AbstractOAuth2SecurityExceptionHandler;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.access.AccessDeniedHandler;

public class CustomAccessDeniedHandler extends AbstractOAuth2SecurityExceptionHandler implements AccessDeniedHandler {
    private static final Logger log = LoggerFactory.getLogger(CustomAccessDeniedHandler.class);
    /**
     * Dispatcher path for non-AJAX denials; while it is null, handle falls back to sendError.
     */
    private String errorPage;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException authException) throws IOException, ServletException {
        log.warn(authException.getMessage());
        if (HttpKit.isAjaxWithRequest(request)) {
            response.setStatus(HttpStatus.FORBIDDEN.value());
            // Body fields are the servlet path, the numeric 403, the exception message and the
            // current time as epoch milliseconds in string form.
            ServletKit.renderJson(response, JSON.JSONObject()
                    .put("path", request.getServletPath())
                    .put("code", HttpStatus.FORBIDDEN.value())
                    .put("message", authException.getMessage())
                    .put("timestamp", String.valueOf(new Date().getTime()))
            );
        } else if (!response.isCommitted()) {
            // Reached only when the response is not yet committed, because a committed response
            // can no longer be forwarded or sent an error; otherwise nothing more is written.
            if (Objects.nonNull(errorPage)) {
                // Exposes the exception under the standard 403 request attribute so the forwarded
                // page can read it.
                request.setAttribute(WebAttributes.ACCESS_DENIED_403, authException);
                response.setStatus(HttpStatus.FORBIDDEN.value());
                request.getRequestDispatcher(errorPage).forward(request, response);
            } else {
                // Without an error page the container's own error handling takes over, with status
                // 403 and reason phrase Forbidden.
                response.sendError(HttpStatus.FORBIDDEN.value(), HttpStatus.FORBIDDEN.getReasonPhrase());
            }
        }
    }

    public void setErrorPage(String errorPage) {
        // Null is accepted and clears the page. Any other value must be a context-relative path
        // beginning with a slash, as getRequestDispatcher expects: "/403" is stored, while "403"
        // throws IllegalArgumentException.
        if (Objects.nonNull(errorPage) && !errorPage.startsWith("/")) {
            throw new IllegalArgumentException("errorPage must begin with '/'");
        } else {
            this.errorPage = errorPage;
        }
    }
}
