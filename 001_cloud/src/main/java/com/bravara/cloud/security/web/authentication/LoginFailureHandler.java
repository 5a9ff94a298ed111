/*
 * Answers a failed login with a 401 JSON body instead of the redirect or forward the parent class
 * would perform. The body carries the servlet path, the status code, a message and the current
 * time.
 */
package com.bravara.cloud.security.web.authentication;

import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.json.JSON;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

public class LoginFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    /**
     * Never calls super, so any failure URL configured on the parent has no effect. The status is
     * set before the body is written, since it can no longer change once the response is
     * committed.
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) {
        // Bad credentials get a fixed message; any other failure (locked, disabled, expired) is
        // answered with its own.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        // The timestamp is epoch milliseconds sent as a string, such as "1700000000000", not a
        // JSON number.
        ServletKit.renderJson(response, JSON.JSONObject()
                .put("path", request.getServletPath())
                .put("code", HttpStatus.UNAUTHORIZED.value())
                .put("message", exception instanceof BadCredentialsException ? "用户名或密码错误" : exception.getMessage())
                .put("timestamp", String.valueOf(new Date().getTime())));
    }
}
