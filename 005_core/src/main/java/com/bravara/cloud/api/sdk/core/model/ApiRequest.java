/*
 * Mutable, serializable description of one HTTP call: target, parameters, body, timeout and retry
 * count. Setters store the given value and return this, so calls can be chained. addParam routes
 * one value into the headers, path, query or form map by its position, and addMappedParams feeds
 * map entries through it. The getters return the live maps, so changes made through them alter the
 * request.
 */
package com.bravara.cloud.api.sdk.core.model;

import com.bravara.cloud.api.sdk.core.enums.ParamPosition;
import com.bravara.cloud.api.sdk.core.exception.SdkClientException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.springframework.http.HttpMethod;

/**
 * Api请求类
 */
public class ApiRequest implements Serializable {
    private static final long serialVersionUID = 7771136304555035223L;
    private HttpMethod method;
    private String host;
    private String path;
    /**
     * addParam never writes here; it is filled only through envParams(Map) or the returned map.
     */
    private Map<String, String> envParams = new HashMap<>();
    private Map<String, String> pathParams = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> queries = new HashMap<>();
    private Map<String, String> formParams = new HashMap<>();
    private byte[] body;
    /**
     * Defaults of 60 for timeout and 0 for retry apply until the chained setters change them.
     */
    private int timeout = 60;
    private int retry = 0;

    /**
     * 新增参数
     *
     * @param name       参数名
     * @param value      参数值
     * @param position   参数位置
     * @param isRequired 是否必须
     */
    public void addParam(String name, Object value, ParamPosition position, boolean isRequired) {
        // A null value is skipped silently unless it is required. For example, addParam("id",
        // null, QUERY, true) throws SdkClientException, while the same call with false changes
        // nothing.
        if (Objects.isNull(value)) {
            if (isRequired) {
                throw new SdkClientException(String.format("Param %s is not nullable, please check your codes", name));
            }
            return;
        }

        Map<String, String> targetParamMap;
        // Any other ParamPosition constant reaches default and throws. A null position makes the
        // enum switch throw NullPointerException.
        switch (position) {
            case HEADER:
                targetParamMap = headers;
                break;
            case PATH:
                targetParamMap = pathParams;
                break;
            case QUERY:
                targetParamMap = queries;
                break;
            case FORM:
                targetParamMap = formParams;
                break;
            default:
                throw new SdkClientException("Unknown param position: " + position);
        }
        // Non-string values are stored via toString(), so an Integer 5 becomes "5". Reusing a name
        // overwrites the earlier value in the same map.
        targetParamMap.put(name, value instanceof String ? (String) value : value.toString());
    }

    /**
     * 根据类型，批量添加
     *
     * @param params   参数
     * @param position 参数类型
     */
    public void addMappedParams(Map<String, String> params, ParamPosition position) {
        // A null or empty map leaves the request unchanged. Entries go in as optional, so null
        // values are dropped rather than rejected.
        if (MapUtils.isNotEmpty(params)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addParam(entry.getKey(), entry.getValue(), position, false);
            }
        }
    }

    public HttpMethod method() {
        return method;
    }

    public String host() {
        return host;
    }

    public String path() {
        return path;
    }

    public Map<String, String> envParams() {
        return envParams;
    }

    public Map<String, String> pathParams() {
        return pathParams;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Map<String, String> queries() {
        return queries;
    }

    public Map<String, String> formParams() {
        return formParams;
    }

    public byte[] body() {
        return body;
    }

    public int timeout() {
        return timeout;
    }

    public int retry() {
        return retry;
    }

    public ApiRequest method(HttpMethod method) {
        this.method = method;
        return this;
    }

    public ApiRequest host(String host) {
        this.host = host;
        return this;
    }

    public ApiRequest path(String path) {
        this.path = path;
        return this;
    }

    /**
     * These setters replace the default empty map with the caller's instance. Later addParam calls
     * then write into that instance.
     */
    public ApiRequest envParams(Map<String, String> envParams) {
        this.envParams = envParams;
        return this;
    }

    public ApiRequest pathParams(Map<String, String> pathParams) {
        this.pathParams = pathParams;
        return this;
    }

    public ApiRequest headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public ApiRequest queries(Map<String, String> queries) {
        this.queries = queries;
        return this;
    }

    public ApiRequest formParams(Map<String, String> formParams) {
        this.formParams = formParams;
        return this;
    }

    /**
     * The array is stored as given, not copied.
     */
    public ApiRequest body(byte[] body) {
        this.body = body;
        return this;
    }

    public ApiRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public ApiRequest retry(int retry) {
        this.retry = retry;
        return this;
    }
}
