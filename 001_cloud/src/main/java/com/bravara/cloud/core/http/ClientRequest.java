/*
 * Describes an outgoing service call as a chainable bean: target service, method, path, path
 * variables, headers, query parameters, raw body and a key, plus a success flag and error text
 * that start as true and null.
 */
package com.bravara.cloud.core.http;

import com.bravara.cloud.domain.CloneableBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.http.HttpMethod;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class ClientRequest extends CloneableBase implements Serializable {
    private static final long serialVersionUID = 7771136304555035223L;

    private String serviceId;
    private HttpMethod method;
    private String path;
    private Map<String, String> paths = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> queries = new HashMap<>();
    private byte[] body;
    private String key;
    private boolean successful = true;
    private String error;

    public ClientRequest setDiscoveryPath(String path) {
        this.path = "service://".concat(path);
        return this;
    }

    /**
     * Each add method puts into its own map, so a repeated key replaces the earlier value.
     */
    public ClientRequest addPath(String key, String value) {
        this.paths.put(key, value);
        return this;
    }

    public ClientRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public ClientRequest addQuery(String key, String value) {
        this.queries.put(key, value);
        return this;
    }
}
