/*
 * Answers failed authentication for AJAX requests, as judged by HttpKit, with a WebResult error
 * carrying code 401 written to the response body. Any other request falls to
 * LoginUrlAuthenticationEntryPoint, which sends it toward the login form URL.
 */
package com.bravara.cloud.security;

import com.bravara.cloud.core.web.WebResult;
import com.bravara.cloud.kit.HttpKit;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

@Slf4j
public class GwLoginUrlAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {
    public GwLoginUrlAuthenticationEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        log.warn(exception.getMessage());
        // Both branches log the message first; only the AJAX branch writes the body itself, so
        // that response is not sent to the login form.
        if (HttpKit.isAjaxWithRequest(request)) {
            PrintWriter writer = response.getWriter();
            writer.print(WebResult.error(exception.getMessage()).put("code", 401));
            writer.close();
        } else super.commence(request, response, exception);
    }
}
