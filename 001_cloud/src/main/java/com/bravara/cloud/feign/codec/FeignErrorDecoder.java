/*
 * Maps failed Feign responses to exceptions. A 401 clears the cached OAuth2 access token and
 * yields a RetryableException so the call is tried again. Other 4xx statuses become
 * HystrixBadRequestException, which Hystrix does not count toward circuit breaking. Every other
 * status, and any 4xx whose body cannot be read, goes to errorStatus, which turns the body's
 * nested message into a FeignException carrying the response status.
 */
package com.bravara.cloud.feign.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.feign.FeignException;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.RetryableException;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.util.StringUtils;

/**
 * Feign异常解析
 *
 */
public class FeignErrorDecoder implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(FeignErrorDecoder.class);
    private final OAuth2ClientContext oauth2ClientContext;

    public FeignErrorDecoder(OAuth2ClientContext oauth2ClientContext) {
        this.oauth2ClientContext = oauth2ClientContext;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        try {
            int status = response.status();
            // Only 400 to 499 is handled here; 5xx and any other status fall through to
            // errorStatus.
            if (status >= HttpStatus.BAD_REQUEST.value() && status < HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                if (status == HttpStatus.UNAUTHORIZED.value()) {
                    log.debug("Token expired, will try again...");
                    // Setting the token to null removes the expired value from the shared context,
                    // so the retried request does not reuse it.
                    oauth2ClientContext.setAccessToken(null);
                    return new RetryableException(
                            status,
                            "Token expired, will try again...",
                            response.request().httpMethod(),
                            new Date(),
                            response.request());
                } else {
                    // The body is read as UTF-8. When it is absent or empty, the message falls
                    // back to status and reason, for example 404: Not Found.
                    String message = Objects.isNull(response.body()) ? null
                            : Util.toString(response.body().asReader(StandardCharsets.UTF_8));
                    if (StringUtils.isEmpty(message)) {
                        message = status + ": " + response.reason();
                    }
                    return new HystrixBadRequestException(message);
                }
            }
        } catch (IOException e) {
            // The read failure is only logged; control then drops to errorStatus, which tries to
            // read the body again.
            log.error(e.getMessage(), e);
        }
        return errorStatus(response);
    }

    private FeignException errorStatus(Response response) {
        String message = null;
        try {
            // Read with asReader's default charset, unlike the UTF-8 read above; a failed read
            // leaves message null.
            if (Objects.nonNull(response.body()))
                message = Util.toString(response.body().asReader());
        } catch (IOException ignored) {
        }
        // Example: a body of {"message":"bad id"} gives a FeignException with the response status
        // and the text bad id.
        return new FeignException(response.status(), parse(JSON.read(message)));
    }

    /**
     * Descends through nested "message" fields: {"message":{"message":"x"}} yields "x". A non-empty
     * object or array without one yields its JSON, anything else its own text.
     */
    private String parse(JsonNode node) {
        if (node.has("message"))
            return parse(node.get("message"));
        else
            return node.isContainerNode() && node.size() > 0 ? node.toString() : node.asText();
    }
}
