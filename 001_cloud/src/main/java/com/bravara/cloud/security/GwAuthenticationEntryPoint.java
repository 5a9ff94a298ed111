/*
 * Answers failed authentication by logging the exception message, then writing a WebResult error
 * with code 401 to the response writer and closing it; the response's HTTP status is not set here.
 */
package com.bravara.cloud.security;

import com.bravara.cloud.core.web.WebResult;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

@Slf4j
public class GwAuthenticationEntryPoint implements AuthenticationEntryPoint {
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        log.warn(authException.getMessage());

        PrintWriter writer = response.getWriter();
        // The exception's own message is what the client sees.
        writer.print(WebResult.error(authException.getMessage()).put("code", 401));
        writer.close();
    }
}
