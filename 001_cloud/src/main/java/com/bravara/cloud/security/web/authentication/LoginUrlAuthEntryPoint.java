/*
 * Handles requests that reach a protected resource without authentication, logging each one at
 * warn level first. Requests that HttpKit detects as Ajax get a 403 JSON body with the path, code,
 * a fixed message and a timestamp. All others go to the parent, which sends the client to the
 * login form URL given at construction.
 */
package com.bravara.cloud.security.web.authentication;

import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.json.JSON;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

public class LoginUrlAuthEntryPoint extends LoginUrlAuthenticationEntryPoint {
    private static final Logger log = LoggerFactory.getLogger(LoginUrlAuthEntryPoint.class);

    /**
     * The loginFormUrl is passed unchanged to the parent and is used only on the non-Ajax path.
     */
    public LoginUrlAuthEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        log.warn(authException.getMessage());

        // Ajax请求
        if (HttpKit.isAjaxWithRequest(request)) {
            // The status here is 403, whereas LoginFailureHandler answers a failed login with 401,
            // so the two cases differ by status as well as by message.
            response.setStatus(HttpStatus.FORBIDDEN.value());
            ServletKit.renderJson(response, JSON.JSONObject()
                    .put("path", request.getServletPath())
                    .put("code", HttpStatus.FORBIDDEN.value())
                    .put("message", "登录认证失败")
                    .put("timestamp", String.valueOf(new Date().getTime())));
        } else {
            // Non-Ajax requests get the parent's default, a redirect (or a forward, if configured)
            // to the login form URL, with no JSON body.
            super.commence(request, response, authException);
        }
    }
}
