package com.bravara.cloud.core.loadbalancer;

import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.config.properties.RibbonProperties;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * spring-cloud客户端负载均衡
 */
@Component
public class RibbonLoadBalancer implements LoadBalancer<ServiceInstance> {
    private static final Logger log = LoggerFactory.getLogger(RibbonLoadBalancer.class);

    @Resource
    private LoadBalancerClient loadBalancer;
    @Resource
    private RibbonProperties properties;

    /**
     * 获取服务实例
     *
     * @param serviceId 服务名称
     */
    @Override
    public ServiceInstance choose(String serviceId) {
        // The selection policy belongs to the injected `LoadBalancerClient`, which returns null
        // when the service has no instance.
        return loadBalancer.choose(serviceId);
    }

    @Override
    public ClientResponse execute(ClientRequest request) {
        String url = request.path();
        if (url.startsWith("service://")) {
            String serviceId = LoadBalancer.getServiceId(url);
            // The id is stored on the request before the path is rewritten, so the request still
            // carries it after `path(url)` replaces the address.
            request.serviceId(serviceId);
            ServiceInstance instance = choose(serviceId);
            // A null choice fails here with an IllegalArgumentException carrying this message,
            // instead of a NullPointerException on `getHost`.
            Assert.notNull(instance, "No services are available");
            url = HttpKit.getEncodeUrl(WebContext.getRequestScheme(), instance.getHost(), instance.getPort())
                    + url.substring("service://".length() + serviceId.length());
        }
        // This logs the original path, because the resolved URL is set only in the final call.
        log.debug("Ribbon LoadBalancer >>> {} {}", request.method(), request.path());
        Optional.ofNullable(request.headers()).filter(MapUtils::isNotEmpty).ifPresent(headers -> log.debug(">>>>>> headers: {}", JSON.format(headers)));
        Optional.ofNullable(request.queries()).filter(MapUtils::isNotEmpty).ifPresent(queries -> log.debug(">>>>>> queries: {}", JSON.format(queries)));
        return OKHttpClient.getInstance().invoke(request.path(url), properties);
    }
}
