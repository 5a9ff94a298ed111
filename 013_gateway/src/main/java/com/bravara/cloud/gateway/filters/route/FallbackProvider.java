package com.bravara.cloud.gateway.filters.route;

import com.bravara.cloud.kit.http.ClientResponse;

/**
 * Supplies the response used when the route with the given id fails.
 */
public interface FallbackProvider {
    /**
     * 获取对应路由熔断降级响应
     *
     * @param routeId   路由id
     * @param throwable 异常实体
     */
    ClientResponse fallbackResponse(String routeId, Throwable throwable);
}
