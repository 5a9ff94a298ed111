/*
 * Renders servlet errors at /error as a JSON WebResult instead of a view. It takes the status code
 * and message that the container stored as request attributes and writes them to the response
 * itself.
 */
package com.bravara.cloud.gateway.filters.web;

import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.kit.ServletKit;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ZuulErrorController implements ErrorController {

    @RequestMapping(value = "/error")
    public String getError(HttpServletRequest request, HttpServletResponse response) {
        Object statusObj = request.getAttribute("javax.servlet.error.status_code");
        Object errorObj = request.getAttribute("javax.servlet.error.message");
        // When no status or message attribute is present, each falls back separately to 500 and
        // its reason phrase "Internal Server Error".
        int status = Objects.nonNull(statusObj) ? (int) statusObj : HttpStatus.INTERNAL_SERVER_ERROR.value();
        String error = Objects.nonNull(errorObj) ? (String) errorObj : HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase();
        response.setStatus(status);
        ServletKit.renderJson(response, WebResult.error(status, error));
        return null;
    }

    @Override
    public String getErrorPath() {
        // Matches the request mapping above.
        return "/error";
    }
}
