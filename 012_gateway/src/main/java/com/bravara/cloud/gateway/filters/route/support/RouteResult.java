/*
 * Adapts an upstream HttpResult or a plain body into the gateway's response form, keeping the body
 * as a String that takes precedence over the inherited input stream whenever it has text. Some
 * factories keep the upstream stream (wrap with a result or a stream), while others hold a
 * buffered body (wrap with a string, and both error forms). toXml rewrites that buffered body in
 * place, and getInputStream is what the response writer reads, so the writer sees the rewrite.
 */
package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.core.http.client.HttpResult;
import com.bravara.cloud.core.json.JSON;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.http.Consts;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

/**
 * <p>Description: 转发路由结果 </p>
 */
@Slf4j
@NoArgsConstructor
public class RouteResult extends HttpResult {
    private String responseBody;

    /**
     * Copies only status, headers and stream, leaving responseBody null so getInputStream falls
     * through to the upstream stream unchanged.
     */
    public static RouteResult wrap(HttpResult httpResult) {
        RouteResult routeResult = new RouteResult();
        routeResult.setCode(httpResult.getCode());
        routeResult.setHeaders(httpResult.getHeaders());
        routeResult.setInputStream(httpResult.getInputStream());
        return routeResult;
    }

    public static RouteResult wrap(InputStream is) {
        return wrap(builder().code(HttpStatus.OK.value()).inputStream(is).build());
    }

    public static RouteResult wrap(String responseBody) {
        RouteResult routeResult = new RouteResult();
        routeResult.setCode(HttpStatus.OK.value());
        routeResult.setResponseBody(responseBody);
        return routeResult;
    }

    public static RouteResult error(HttpResult httpResult) {
        RouteResult routeResult = new RouteResult();
        routeResult.setCode(httpResult.getCode());
        routeResult.setHeaders(httpResult.getHeaders());
        routeResult.setResponseBody(httpResult.getResponseBody());
        return routeResult;
    }

    /**
     * Builds a 500 with JSON headers and a body such as {"code":500,"message":"timeout"} for the
     * message "timeout".
     */
    public static RouteResult error(String message) {
        RouteResult routeResult = new RouteResult();
        int code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        routeResult.setCode(code);
        routeResult.setHeaders(JSON_HEADER);
        routeResult.setResponseBody(JSON.build().JSONObject().put("code", code).put("message", message).toString());
        return routeResult;
    }

    /**
     * Only exactly 200 counts, so 201 or 204 return false.
     */
    public boolean isSuccess() {
        return HttpStatus.OK.value() == getCode();
    }

    public String getMessage() {
        return getJsonNode().get("message").asText();
    }

    /**
     * The encoding comes from the part after the first underscore: "XML_utf-8" gives a declaration
     * with encoding UTF-8, while plain "XML" gets no declaration. A null or blank body becomes an
     * empty string.
     */
    public void toXml(String contentType) {
        this.responseBody = Optional.of(contentType)
                .filter(it -> it.contains("_"))
                .map(it -> it.split("_"))
                .filter(it -> it.length > 1)
                .map(it -> it[1].toUpperCase())
                .map(it -> String.format("<?xml version=\"1.0\" encoding=\"%s\"?>\n", it)).orElse("")
                .concat(Optional.ofNullable(getResponseBody())
                        .filter(StringUtils::hasText).map(JSON.build()::json2xml).orElse(""));
    }

    @Override
    public InputStream getInputStream() {
        // A body with text is served as UTF-8 bytes; otherwise the inherited stream is returned.
        return Optional.ofNullable(this.getResponseBody())
                .filter(StringUtils::hasText)
                .map(body -> new ByteArrayInputStream(body.getBytes(Consts.UTF_8)))
                .orElse(super.getInputStream());
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    @Override
    public String getResponseBody() {
        return responseBody;
    }
}
