/*
 * Carries everything needed to forward one request to a backend: the target service or host, path,
 * header and query parameter maps, the HTTP client to use and the request path. Lombok generates
 * the accessors, a builder and both constructors.
 */
package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.core.http.client.HttpRequest;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * <p>Description: 路由请求参数</p>
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RouteRequest implements Serializable {
    private static final long serialVersionUID = 3542006231886904054L;

    /**
     * 服务ID or 服务域名
     */
    private String serviceId;
    /**
     * 路径参数
     */
    private Map<String, String> pathParams;
    /**
     * header参数
     */
    private Map<String, String> headers;
    /**
     * url参数
     */
    private Map<String, String> queryParams;
    /**
     * http客户端
     */
    private HttpRequest httpRequest;
    /**
     * 请求路径
     */
    private String requestUrl;
    /**
     * 是否启用事务
     */
    @Builder.Default
    private boolean transactional = defaultTransactional();

    /**
     * - 默认不启用
     *
     * @return boolean
     */
    private static boolean defaultTransactional() {
        // Builder.Default applies this value to builder-made instances, so transactional starts
        // false unless it is set explicitly.
        return false;
    }
}
