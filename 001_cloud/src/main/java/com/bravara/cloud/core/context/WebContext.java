/*
 * Static helpers that read the current servlet request, response and session from the request
 * attributes Spring binds to the calling thread. When no request is bound, such as outside a web
 * request, they return null, or "http" for the scheme.
 */
package com.bravara.cloud.core.context;

import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Web上下文对象，获取request、response、session
 */
public class WebContext {

    public static HttpSession getSession() {
        HttpServletRequest request = getRequest();
        // The no-argument getSession creates a session when the request has none yet, so calling
        // this can start a session.
        return Objects.nonNull(request) ? request.getSession() : null;
    }

    public static String getRequestScheme() {
        return Optional.ofNullable(getRequest())
                .map(HttpServletRequest::getScheme)
                .orElse("http");
    }

    public static HttpServletRequest getRequest() {
        return Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .map(attributes -> (ServletRequestAttributes) attributes)
                .map(ServletRequestAttributes::getRequest)
                .orElse(null);
    }

    public static HttpServletResponse getResponse() {
        return Optional.ofNullable(RequestContextHolder.getRequestAttributes())
                .map(attributes -> (ServletRequestAttributes) attributes)
                .map(ServletRequestAttributes::getResponse)
                .orElse(null);
    }
}
