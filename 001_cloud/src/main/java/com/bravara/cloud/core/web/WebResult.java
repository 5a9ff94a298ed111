/*
 * Builds the JSON envelopes returned to clients. Every result carries a boolean success and most
 * add a message; the failure shortcuts also add a type name and an HTTP status code. Each method
 * starts from JSON.JSONObject() and returns the node, so callers can keep chaining put calls onto
 * it.
 */
package com.bravara.cloud.core.web;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.kit.json.JSON;

import javax.servlet.http.HttpServletResponse;

public class WebResult {

    public static ObjectNode success() {
        return JSON.JSONObject().put("success", true);
    }

    public static ObjectNode success(String msg) {
        return success().put("message", msg);
    }

    public static ObjectNode error(String msg) {
        return JSON.JSONObject().put("success", false).put("message", msg);
    }

    public static ObjectNode error(Exception e) {
        // Only the exception's message is used; its type and stack trace are not included.
        return error(e.getMessage());
    }

    public static ObjectNode notEnable(String res) {
        // Example: res "报表" gives message "【报表】已经停止使用.", type notEnable and code 405.
        return error(String.format("【%s】已经停止使用.", res)).put("type", "notEnable").put("code", HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public static ObjectNode requestTimeout() {
        return error("会话超时, 请重新登录.").put("type", "requestTimeout").put("code", HttpServletResponse.SC_REQUEST_TIMEOUT);
    }

    public static ObjectNode badRequest() {
        return error("非法请求.").put("type", "badRequest").put("code", HttpServletResponse.SC_BAD_REQUEST);
    }

    public static ObjectNode unAuthorized() {
        return error("您访问权限受限.").put("type", "unAuthorized").put("code", HttpServletResponse.SC_UNAUTHORIZED);
    }

    public static ObjectNode forbidden() {
        return error("资源禁止访问.").put("type", "forbidden").put("code", HttpServletResponse.SC_FORBIDDEN);
    }
}
