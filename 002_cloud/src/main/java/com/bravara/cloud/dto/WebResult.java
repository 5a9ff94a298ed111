/*
 * Builds JSON response bodies as Jackson object nodes. Success bodies carry a true "success" flag
 * and an optional message. Error bodies carry a false flag, a numeric "code", an "error" reason
 * text and a "message". The named shortcuts all delegate to error(HttpStatus, String) with fixed
 * Chinese messages.
 */
package com.bravara.cloud.dto;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.kit.json.JSON;

import java.util.Optional;

import org.springframework.http.HttpStatus;

import static org.springframework.http.HttpStatus.*;

/**
 * Restful 消息对象
 */
public class WebResult {
    public static ObjectNode success() {
        return JSON.JSONObject().put("success", true);
    }

    public static ObjectNode success(String message) {
        return success().put("message", message);
    }

    /**
     * Reports the failure with status 500 Internal Server Error.
     */
    public static ObjectNode error(String message) {
        return error(INTERNAL_SERVER_ERROR, message);
    }

    /**
     * Only the exception's message is kept, which can be null, and the status is always 500.
     */
    public static ObjectNode error(Throwable e) {
        return error(e.getMessage());
    }

    public static ObjectNode error(HttpStatus status, String message) {
        return JSON.JSONObject()
                .put("success", false)
                .put("code", status.value())
                .put("error", status.getReasonPhrase())
                .put("message", message);
    }

    /**
     * Accepts any integer. If HttpStatus.resolve finds no matching status, for example 599, the
     * "error" field repeats the message in place of a reason phrase.
     */
    public static ObjectNode error(int status, String message) {
        ObjectNode node = JSON.JSONObject()
                .put("success", false)
                .put("code", status)
                .put("message", message);
        return Optional.ofNullable(HttpStatus.resolve(status))
                .map(httpStatus -> {
                    node.put("error", httpStatus.getReasonPhrase());
                    return node;
                }).orElseGet(() -> {
                    node.put("error", message);
                    return node;
                });
    }

    public static ObjectNode notFound() {
        return error(NOT_FOUND, "资源未找到");
    }

    public static ObjectNode badRequest() {
        return error(BAD_REQUEST, "请求错误");
    }

    public static ObjectNode unAuthorized() {
        return error(UNAUTHORIZED, "未授权");
    }

    public static ObjectNode forbidden() {
        return error(FORBIDDEN, "禁止访问");
    }

    public static ObjectNode serviceUnavailable() {
        return error(SERVICE_UNAVAILABLE, "服务不可用");
    }
}
