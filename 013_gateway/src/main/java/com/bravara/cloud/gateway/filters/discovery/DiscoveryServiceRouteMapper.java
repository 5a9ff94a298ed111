package com.bravara.cloud.gateway.filters.discovery;

import java.util.Optional;

import org.springframework.cloud.netflix.zuul.filters.discovery.ServiceRouteMapper;

/**
 * 服务路由地址映射<br/>
 * 如“bravara-proxy-api”服务对应的路由地址为“api”
 */
public class DiscoveryServiceRouteMapper implements ServiceRouteMapper {

    @Override
    public String apply(String serviceId) {
        // Keeps the text after the last hyphen, so "bravara-proxy-api" maps to "api". An id with
        // no hyphen, or one made only of hyphens, is returned unchanged.
        return Optional.of(serviceId.split("-"))
                .filter(servers -> servers.length > 0)
                .map(servers -> servers[servers.length - 1])
                .orElse(serviceId);
    }
}
