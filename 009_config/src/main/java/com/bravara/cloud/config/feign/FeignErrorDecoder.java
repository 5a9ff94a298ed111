/*
 * Converts error responses from Feign calls into exceptions. Client errors (4xx) become
 * HystrixBadRequestException carrying the raw body text, which Hystrix does not count as a failure
 * or send to fallback. Every other status goes to errorStatus, which reads the body as JSON and
 * lets parse pull out a message for a FeignException that keeps the status.
 */
package com.bravara.cloud.config.feign;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class FeignErrorDecoder implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(FeignErrorDecoder.class);

    @Override
    public Exception decode(String methodKey, Response response) {
        try {
            if (response.status() >= 400 && response.status() < 500) {
                String message = Objects.nonNull(response.body())
                        ? Util.toString(response.body().asReader()) : null;
                // An absent or empty body falls back to status and reason, e.g. status 404 with
                // reason Not Found gives "404: Not Found".
                if (StringUtils.isEmpty(message))
                    message = response.status() + ": " + response.reason();
                return new HystrixBadRequestException(message);
            }
        } catch (IOException e) {
            // A failed body read is only logged; the response is then handled like a non-4xx one.
            log.error(e.getMessage(), e);
        }
        return errorStatus(response);
    }

    private static FeignException errorStatus(Response response) {
        String message = null;
        try {
            if (Objects.nonNull(response.body()))
                message = Util.toString(response.body().asReader());
        } catch (IOException ignored) {
        }
        return new FeignException(response.status(), parse(JSON.read(message)));
    }

    private static String parse(final JsonNode node) {
        // Unwraps nested "message" fields: {"message":{"message":"x"}} gives "x". A non-empty
        // object or array without one gives its JSON, anything else its own text.
        return node.has("message") ? parse(node.get("message"))
                : node.isContainerNode() && node.size() > 0 ? node.toString() : node.asText();
    }
}
