/*
 * Turns a failed route call into a ClientResponse: fallbackResponse hands the throwable to the
 * inherited clientHttpResponse, and response packs a status and a text body into a failed
 * ClientResponse with JSON headers.
 */
package com.bravara.cloud.gateway.filters.route;

import com.bravara.cloud.kit.http.ClientResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;

/**
 * 路由熔断降级响应: 504 on a timeout, else 500, with a WebResult JSON body
 */
public class RouteFallbackProvider extends AbstractFallbackResponse<ClientResponse> implements FallbackProvider {

    @Override
    public ClientResponse fallbackResponse(String routeId, Throwable throwable) {
        // The route id plays no part in the result; only the throwable decides what is answered.
        return clientHttpResponse(throwable);
    }

    @Override
    public ClientResponse response(HttpStatus statusCode, String body) {
        // The body is UTF-8 bytes in a fresh stream and the reason phrase becomes the message,
        // e.g. 504 gives "Gateway Timeout"; successful is false whatever the status.
        return new ClientResponse().setStatusCode(statusCode.value())
                .setHeaders(ClientResponse.JSON_HEADER)
                .setBody(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                .setMessage(statusCode.getReasonPhrase())
                .setSuccessful(false);
    }
}
