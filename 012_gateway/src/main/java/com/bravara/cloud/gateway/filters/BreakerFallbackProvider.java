/*
 * Builds the Zuul fallback response used when a routed call fails through the circuit breaker. For
 * any route, it answers 503 Service Unavailable with a JSON WebResult error body, and it logs the
 * route and the cause's message when there is one.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.dto.WebResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.route.FallbackProvider;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Description: zuul 网关断路器触发后拦截处理: 503 with a WebResult JSON body
 */
public class BreakerFallbackProvider implements FallbackProvider {
    private static final Logger log = LoggerFactory.getLogger(BreakerFallbackProvider.class);

    @Override
    public String getRoute() {
        // Spring Cloud Netflix treats "*" as a match for every route, so this one provider covers
        // all routes.
        return "*";
    }

    @Override
    public ClientHttpResponse fallbackResponse(String route, Throwable cause) {
        // Each call returns a new anonymous response, and all of its status methods agree on 503.
        return new ClientHttpResponse() {
            @Override
            public HttpHeaders getHeaders() {
                HttpHeaders headers = new HttpHeaders();
                // The declared UTF-8 JSON type matches the body bytes below, which are encoded
                // with UTF_8.
                headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
                return headers;
            }

            @Override
            public InputStream getBody() {
                // The cause's message is only logged; the body is always the same WebResult JSON
                // error, so it is never empty.
                if (cause != null && cause.getMessage() != null) {
                    // With no cause or no message, the other branch logs the fixed text instead.
                    log.error("Request \"{}\" occurrence error: {}", route, cause.getMessage());
                    // Each getBody call builds a new byte stream, so the body can be read more
                    // than once.
                    return new ByteArrayInputStream(WebResult.error(HttpStatus.SERVICE_UNAVAILABLE, "Service unavailable.").toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    log.error("Request \"{}\" occurrence error: {}", route, "Service unavailable.");
                    return new ByteArrayInputStream(WebResult.error(HttpStatus.SERVICE_UNAVAILABLE, "Service unavailable.").toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            @Override
            public HttpStatus getStatusCode() {
                return HttpStatus.SERVICE_UNAVAILABLE;
            }

            @Override
            public int getRawStatusCode() {
                // Gives the numeric form, 503, of the same status.
                return HttpStatus.SERVICE_UNAVAILABLE.value();
            }

            @Override
            public String getStatusText() {
                // Gives the standard reason phrase for 503, "Service Unavailable".
                return HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase();
            }

            // Nothing to release, because the body is an in-memory byte stream.
            @Override
            public void close() {
            }
        };
    }
}
