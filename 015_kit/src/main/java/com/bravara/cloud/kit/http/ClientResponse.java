/*
 * Models an HTTP reply as a status code, headers and a body stream, and provides static factories
 * for success and for common error statuses. Error factories build a JSON body holding the numeric
 * code and a message. merge combines a list of replies: the first failure wins, a single reply
 * passes through, and several replies have their headers joined and their JSON bodies combined.
 * Reading the body through getResponseBody, getJsonNode or toXml uses up the stream, so only one
 * of them should be called per response.
 */
package com.bravara.cloud.kit.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.kit.json.JSON;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpStatus;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.http.HttpHeaders.CONTENT_DISPOSITION;
import static org.springframework.http.HttpStatus.BAD_GATEWAY;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.GATEWAY_TIMEOUT;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.METHOD_NOT_ALLOWED;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.REQUEST_TIMEOUT;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.TOO_MANY_REQUESTS;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Lombok generates setters that return this, and the factory methods below chain on that.
 */
@Accessors(chain = true)
@Data
public class ClientResponse implements HttpInputMessage, Closeable {
    public static final String STATUS_CODE_KEY = "code";
    public static final String MESSAGE_KEY = "message";
    /**
     * json header
     */
    public static final HttpHeaders JSON_HEADER = buildHeader("Content-Type", APPLICATION_JSON_VALUE);
    /**
     * response status code
     */
    private int statusCode;
    /**
     * response status message
     */
    private String message;
    /**
     * response header
     */
    private HttpHeaders headers;
    /**
     * response body
     */
    private InputStream body;
    /**
     * response result key
     * name: key
     * body: {key2:value2, key3:value3}
     * handle: key:{key2:value2, key3:value3}
     */
    private String responseKey;
    /**
     * is success
     */
    private boolean successful;

    /**
     * Builds the one header object stored in JSON_HEADER. Every error response holds that same
     * instance, so a change to one error response's headers shows in all of them.
     */
    private static HttpHeaders buildHeader(String name, String value) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(name, value);
        return httpHeaders;
    }

    public static ClientResponse success(String result) {
        // The text is encoded as UTF-8, with no headers and no message set.
        return success(new ByteArrayInputStream(result.getBytes(UTF_8)));
    }

    public static ClientResponse success(InputStream is) {
        // Headers are left null here.
        return new ClientResponse()
                .setStatusCode(HttpStatus.OK.value())
                .setBody(is)
                .setSuccessful(true);
    }

    public static ClientResponse error(HttpStatus status, String message) {
        // For NOT_FOUND with its reason phrase, the body is {"code":404,"message":"Not Found"}.
        JsonNode jsonNode = JSON.JSONObject().put(STATUS_CODE_KEY, status.value()).put(MESSAGE_KEY, message);
        return new ClientResponse()
                .setStatusCode(status.value())
                .setHeaders(JSON_HEADER)
                .setBody(new ByteArrayInputStream(jsonNode.toString().getBytes(UTF_8)))
                .setMessage(message)
                .setSuccessful(false);
    }

    public static ClientResponse requestTimeout() {
        return error(REQUEST_TIMEOUT);
    }

    public static ClientResponse gatewayTimeout() {
        return error(GATEWAY_TIMEOUT);
    }

    public static ClientResponse badRequest() {
        return error(BAD_REQUEST);
    }

    public static ClientResponse badGateway() {
        return error(BAD_GATEWAY);
    }

    public static ClientResponse methodNotAllowed() {
        return error(METHOD_NOT_ALLOWED);
    }

    public static ClientResponse notFound() {
        return error(NOT_FOUND);
    }

    public static ClientResponse internalServerError() {
        return error(INTERNAL_SERVER_ERROR);
    }

    public static ClientResponse serviceUnavailable() {
        return error(SERVICE_UNAVAILABLE);
    }

    public static ClientResponse unAuthrized() {
        return error(UNAUTHORIZED);
    }

    public static ClientResponse forbidden() {
        return error(FORBIDDEN);
    }

    public static ClientResponse tooManyRequests() {
        return error(TOO_MANY_REQUESTS);
    }

    /**
     * Uses the status's standard reason phrase as the message.
     */
    public static ClientResponse error(HttpStatus status) {
        return error(status, status.getReasonPhrase());
    }

    public static ClientResponse error(String message) {
        // Any message given without a status is reported as 500.
        return error(INTERNAL_SERVER_ERROR, message);
    }

    public static ClientResponse merge(List<ClientResponse> clientResponses) {
        // A null list and a list holding a null both give 500 error responses.
        if (clientResponses == null) return error("No result return");
        if (clientResponses.stream().anyMatch(Objects::isNull)) return error("Some requests has no result return");

        // The first reply that is not successful is returned as it is, and the rest are ignored.
        return clientResponses.stream()
                .filter(response -> !response.isSuccessful())
                .findFirst()
                .orElseGet(() ->
                        Optional.of(clientResponses)
                                .filter(responses -> responses.size() == 1)
                                .map(responses -> Optional.of(responses.get(0))
                                        .filter(response -> response.getHeaders().containsKey(CONTENT_DISPOSITION))
                                        .orElseGet(() -> ClientResponse.success(responses.get(0).getBody()).setHeaders(responses.get(0).getHeaders()))
                                ).orElseGet(() -> {
                                    // An empty list also reaches this branch, with no headers and
                                    // nothing to combine.
                                    MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
                                    clientResponses.forEach(clientResponse -> {
                                        // For each header name, the values from the first reply
                                        // that has it are kept, and later replies cannot override
                                        // them.
                                        clientResponse.getHeaders().entrySet().stream()
                                                .filter(entry -> !headers.containsKey(entry.getKey()))
                                                .forEach(entry -> headers.put(entry.getKey(), entry.getValue()));
                                    });
                                    return ClientResponse
                                            .success(JSON.reduce(clientResponses.stream()
                                                    .map(response -> {
                                                        // A reply with a responseKey has its parsed body
                                                        // nested under that key: key "a" and body {x:1}
                                                        // become {a:{x:1}}. Replies without a key are
                                                        // combined as they are.
                                                        if (StringUtils.hasText(response.getResponseKey())) {
                                                            return JSON.JSONObject().set(response.getResponseKey(), response.getJsonNode());
                                                        }
                                                        return response.getJsonNode();
                                                    }).collect(Collectors.toList())))
                                            .setHeaders(new HttpHeaders(headers));
                                }));
    }

    public String getResponseBody() {
        // The body stream is closed after it is read, so the text cannot be read a second time
        // from this response.
        try (InputStream is = body) {
            return StreamUtils.copyToString(is, UTF_8);
        } catch (IOException e) {
            // A read failure is only printed, and the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    public JsonNode getJsonNode() {
        // A null or blank body gives an empty JSON object instead of a parse attempt.
        return Optional.ofNullable(this.getResponseBody()).filter(StringUtils::hasText)
                .map(JSON::read).orElse(JSON.JSONObject());
    }

    public void toXml(String contentType) {
        // A content type such as "text/xml_utf-8" is split at "_", giving an XML declaration with
        // encoding "UTF-8" followed by a line separator. Without "_", no declaration is added. The
        // JSON body is converted to XML and replaces the original stream.
        this.body = new ByteArrayInputStream(Optional.of(contentType)
                .filter(it -> it.contains("_"))
                .map(it -> it.split("_"))
                .filter(it -> it.length > 1)
                .map(it -> it[1].toUpperCase())
                .map(it -> String.format("<?xml version=\"1.0\" encoding=\"%s\"?>%s", it, System.lineSeparator()))
                .orElse("")
                .concat(Optional.ofNullable(this.getResponseBody()).filter(StringUtils::hasText)
                        .map(JSON::json2xml).orElse("")).getBytes(UTF_8));
    }

    @Override
    public void close() throws IOException {
        // Does nothing when no body was set.
        if (this.body != null) body.close();
    }
}
