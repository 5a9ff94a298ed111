/*
 * Base class for building fallback responses when a routed call fails. Hystrix and socket timeouts
 * map to 504 with a fixed retry-later message. Any other cause maps to 500 with the cause's
 * message, or a generic server error text when that message is blank. The status and a WebResult
 * error body are then passed to the subclass's response method, which builds T.
 */
package com.bravara.cloud.gateway.filters.route;

import com.bravara.cloud.dto.WebResult;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public abstract class AbstractFallbackResponse<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractFallbackResponse.class);

    public abstract T response(HttpStatus statusCode, String body);

    T clientHttpResponse(Throwable cause) {
        log.debug("API 熔断降级", cause);
        HttpStatus status;
        String error;
        if ((cause instanceof HystrixTimeoutException) || (cause instanceof SocketTimeoutException)) {
            status = HttpStatus.GATEWAY_TIMEOUT;
            error = "请求超时, 请稍后再试";
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
            error = StringUtils.hasText(cause.getMessage()) ? cause.getMessage() : "服务端错误";
        }
        return response(status, WebResult.error(status, error).toString());
    }
}
