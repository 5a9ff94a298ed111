/*
 * Holds an HTTP status code, multi-valued headers and a body stream, with Lombok supplying
 * accessors, constructors and a builder. The static error factories build results whose body is a
 * UTF-8 JSON object with code and message fields and whose headers are JSON_HEADER.
 * getResponseBody reads the body stream as text, and getJsonNode parses that text or falls back to
 * an empty object. Because reading drains the stream, the body can be fetched only once per
 * result.
 */
package com.bravara.cloud.core.http.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.core.json.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.http.Consts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * <p>HttpResult</p>
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HttpResult {
    private static final Logger log = LoggerFactory.getLogger(HttpResult.class);

    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    /**
     * These maps are shared static mutable objects; error passes JSON_HEADER itself into every
     * result, so changing one result's headers changes them for all results that share the map.
     */
    public static final Map<String, List<String>> JSON_HEADER = buildHeader("Content-Type", "application/json;charset=UTF-8");
    public static final Map<String, List<String>> TEXT_HEADER = buildHeader("Content-Type", "text/plain");
    public static final Map<String, List<String>> BINARY_HEADER = buildHeader("Content-Type", "application/octet-stream");
    public static final Map<String, List<String>> XML_HEADER = buildHeader("Content-Type", "text/xml");
    public static final Map<String, List<String>> HTML_HEADER = buildHeader("Content-Type", "text/html");

    private int code;
    private Map<String, List<String>> headers = new HashMap<>();
    private InputStream inputStream;

    private static Map<String, List<String>> buildHeader(String name, String value) {
        Map<String, List<String>> map = Maps.newHashMap();
        map.put(name, Lists.newArrayList(value));
        return map;
    }

    public static HttpResult requestTimeout() {
        return error(HttpStatus.REQUEST_TIMEOUT);
    }

    public static HttpResult badRequest() {
        return error(HttpStatus.BAD_REQUEST);
    }

    public static HttpResult methodNotAllowed() {
        return error(HttpStatus.METHOD_NOT_ALLOWED);
    }

    public static HttpResult notFound() {
        return error(HttpStatus.NOT_FOUND);
    }

    public static HttpResult internalServerError() {
        return error(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public static HttpResult unAuthrized() {
        return error(HttpStatus.UNAUTHORIZED);
    }

    public static HttpResult forbidden() {
        return error(HttpStatus.FORBIDDEN);
    }

    /**
     * Uses 400 with a custom message instead of the status reason phrase.
     */
    public static HttpResult flowLimit() {
        return error(HttpStatus.BAD_REQUEST, "API uses the maximum flow rate.");
    }

    public static HttpResult error(HttpStatus status) {
        // The message is the status reason phrase, e.g. NOT_FOUND gives code 404 and message "Not
        // Found".
        return error(status, status.getReasonPhrase());
    }

    public static HttpResult error(String message) {
        return error(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    public static HttpResult error(HttpStatus status, String message) {
        // For BAD_REQUEST the body becomes {"code":400,"message":"Bad Request"}, and the result's
        // code matches the code in the JSON.
        JsonNode jsonNode = JSON.build().JSONObject()
                .put(CODE, status.value())
                .put(MESSAGE, message);
        return builder().code(status.value())
                .headers(JSON_HEADER)
                .inputStream(new ByteArrayInputStream(jsonNode.toString().getBytes(Consts.UTF_8)))
                .build();
    }

    public JsonNode getJsonNode() {
        // A null, empty or whitespace-only body gives a new empty JSON object rather than a parse
        // error; since the body is read from the stream, a second call finds it drained.
        return Optional.ofNullable(getResponseBody()).filter(StringUtils::hasText)
                .map(JSON.build()::read).orElse(JSON.build().JSONObject());
    }

    @SneakyThrows(IOException.class)
    public String getResponseBody() {
        // Reads all remaining bytes as UTF-8 whatever charset the headers name, and Spring's
        // copyToString leaves the stream open.
        return StreamUtils.copyToString(inputStream, Consts.UTF_8);
    }
}
