package com.bravara.cloud.kit.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.springframework.http.HttpMethod;

import static org.springframework.http.HttpMethod.GET;

/**
 * Describes one downstream call with fluent chained setters, for example
 * path("/test/{path}").addPath("path", "hello"). The maps start empty so the add methods work
 * without setup.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class ClientRequest implements Serializable {
    private static final long serialVersionUID = 7771136304555035223L;
    /**
     * 请求服务ID
     */
    private String serviceId;
    /**
     * 请求方式: get/post/put/delete
     */
    private HttpMethod method = GET;
    /**
     * 请求路径:  /test/{path}
     * 参数可为占位符, 如: {path}
     */
    private String path;
    /**
     * 请求path变量, 用于替换请求路径中的占位符
     * paths:[{key:value},<br>
     * {path:hello}],<br>
     * path: /test/{path}
     * <p>
     * 则请求路径为: /test/hello
     */
    private Map<String, String> paths = new HashMap<>();
    /**
     * 请求Headers
     * headers:[{key:value}]
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * 请求参数
     * queries:[{key:value}]
     */
    private Map<String, String> queries = new HashMap<>();
    /**
     * 请求body
     * body:{key:value,}<br>
     */
    private byte[] body;
    /**
     * 请求响应key, 响应结果键
     * key: result
     * <p>
     * 响应: {key1:result1, key2:result2}<br>
     * 处理: result:{key1:result1, key2:result2} -> {key:{key1:result1, key2:result2}}
     */
    private String key;
    /**
     * 是否发送请求
     */
    private boolean successful = true;
    /**
     * 发送请求错误信息
     */
    private String error;

    /**
     * Adding a key that is already present replaces its earlier value, in this method and the two
     * below.
     */
    public ClientRequest addPath(String key, String value) {
        paths.put(key, value);
        return this;
    }

    public ClientRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public ClientRequest addQuery(String key, String value) {
        queries.put(key, value);
        return this;
    }
}
