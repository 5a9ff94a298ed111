/*
 * Wraps an HTTP client response as a Spring HttpInputMessage whose body is a stream. Static
 * factories build success responses from a string or stream, and error responses whose body is a
 * UTF-8 JSON object holding "code" and "message". getResponseBody drains and closes the current
 * body stream, so getResponseBody, getJsonNode and toXml can read it only once. toXml then swaps
 * in a fresh stream holding the XML, and close releases whichever stream is current.
 */
package com.bravara.cloud.core.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.kit.json.JSON;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpStatus;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * Http Response
 */
@Data
@Accessors(chain = true)
public class ClientResponse implements HttpInputMessage, Closeable {
    public static final String STATUS_CODE_KEY = "code";
    public static final String MESSAGE_KEY = "message";
    /**
     * This one HttpHeaders instance is set on every error response, so a header added through one
     * error response shows up on all of them.
     */
    public static final HttpHeaders JSON_HEADER = buildHeader("Content-Type", "application/json;charset=UTF-8");

    private int statusCode;
    private String message;
    private HttpHeaders headers;
    private InputStream body;
    private String responseKey;
    private boolean successful;

    private static HttpHeaders buildHeader(String name, String value) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(name, value);
        return httpHeaders;
    }

    public static ClientResponse success(String result) {
        return success(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Headers and message stay null on success responses.
     */
    public static ClientResponse success(InputStream is) {
        return new ClientResponse().setStatusCode(HttpStatus.OK.value()).setBody(is).setSuccessful(true);
    }

    public static ClientResponse error(HttpStatus status, String message) {
        // For example, error(HttpStatus.NOT_FOUND) passes the reason phrase, giving a body with
        // code 404 and message "Not Found".
        JsonNode jsonNode = JSON.JSONObject().put(STATUS_CODE_KEY, status.value()).put(MESSAGE_KEY, message);
        return new ClientResponse().setStatusCode(status.value())
                .setHeaders(JSON_HEADER)
                .setBody(new ByteArrayInputStream(jsonNode.toString().getBytes(StandardCharsets.UTF_8)))
                .setMessage(message)
                .setSuccessful(false);
    }

    public static ClientResponse requestTimeout() {
        return error(HttpStatus.REQUEST_TIMEOUT);
    }

    public static ClientResponse gatewayTimeout() {
        return error(HttpStatus.GATEWAY_TIMEOUT);
    }

    public static ClientResponse badRequest() {
        return error(HttpStatus.BAD_REQUEST);
    }

    public static ClientResponse badGateway() {
        return error(HttpStatus.BAD_GATEWAY);
    }

    public static ClientResponse methodNotAllowed() {
        return error(HttpStatus.METHOD_NOT_ALLOWED);
    }

    public static ClientResponse notFound() {
        return error(HttpStatus.NOT_FOUND);
    }

    public static ClientResponse internalServerError() {
        return error(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public static ClientResponse serviceUnavailable() {
        return error(HttpStatus.SERVICE_UNAVAILABLE);
    }

    public static ClientResponse unAuthrized() {
        return error(HttpStatus.UNAUTHORIZED);
    }

    public static ClientResponse forbidden() {
        return error(HttpStatus.FORBIDDEN);
    }

    public static ClientResponse tooManyRequests() {
        return error(HttpStatus.TOO_MANY_REQUESTS);
    }

    public static ClientResponse error(HttpStatus status) {
        return error(status, status.getReasonPhrase());
    }

    /**
     * Callers that give only a message get status 500.
     */
    public static ClientResponse error(String message) {
        return error(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    /**
     * 获取响应信息字符串
     *
     * @return 响应信息字符串
     */
    public String getResponseBody() {
        // Try-with-resources closes the body after reading, so a later read meets a closed stream.
        // An IOException is printed and yields null.
        try (InputStream is = body) {
            return StreamUtils.copyToString(is, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取返回Json对象
     *
     * @return Json对象
     */
    public JsonNode getJsonNode() {
        // A null or blank body gives an empty JSON object instead of null, so callers need no null
        // check.
        return Optional.ofNullable(getResponseBody())
                .filter(StringUtils::hasText)
                .map(JSON::read)
                .orElse(JSON.JSONObject());
    }

    /**
     * 包装成Xml实体
     */
    public void toXml(String contentType) {
        // The charset is the text after the first underscore, upper-cased. For example,
        // "text/xml_utf-8" gives an encoding="UTF-8" prolog plus a line separator. Without an
        // underscore, or with nothing after it, no prolog is written. A null contentType throws
        // from Optional.of.
        String encoding = Optional.of(contentType)
                .filter(it -> it.contains("_"))
                .map(it -> it.split("_"))
                .filter(it -> it.length > 1)
                .map(it -> it[1].toUpperCase())
                .map(it -> String.format("<?xml version=\"1.0\" encoding=\"%s\"?>%s", it, System.lineSeparator()))
                .orElse("");

        // Reading here consumes the old body. An empty body converts to an empty string.
        String xml = Optional.ofNullable(getResponseBody())
                .filter(StringUtils::hasText)
                .map(JSON::json2xml)
                .orElse("");

        // The bytes are always UTF-8, whatever encoding the prolog names.
        this.body = new ByteArrayInputStream(encoding.concat(xml).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws IOException {
        // Responses built without a body can be closed without error.
        if (Objects.nonNull(body)) {
            this.body.close();
        }
    }
}
