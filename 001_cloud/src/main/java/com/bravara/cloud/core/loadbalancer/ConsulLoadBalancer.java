package com.bravara.cloud.core.loadbalancer;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.model.HealthService;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.config.properties.RibbonProperties;
import com.bravara.cloud.kit.AtomicIntegerKit;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;

import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * consul客户端负载均衡
 */
@Component
public class ConsulLoadBalancer implements LoadBalancer<HealthService.Service> {
    private static final Logger log = LoggerFactory.getLogger(ConsulLoadBalancer.class);

    @Resource
    private ConsulClient consulClient;
    @Resource
    private RibbonProperties properties;

    /**
     * 获取服务实例
     *
     * @param serviceId 服务名称
     * @return 返回服务实例
     */
    @Override
    public HealthService.Service choose(String serviceId) {
        // The `true` flag asks Consul only for instances passing their health checks; an empty
        // list ends in a RuntimeException rather than a null return.
        return Optional.of(consulClient.getHealthServices(serviceId, true, QueryParams.DEFAULT)
                .getValue())
                .filter(services -> services.size() > 0)
                .map(services -> services.get(AtomicIntegerKit.getAndIncrement(services.size())))
                .map(HealthService::getService)
                .orElseThrow(() -> new RuntimeException("No services are available"));
    }

    @Override
    public ClientResponse execute(ClientRequest request) {
        String url = request.path();
        if (url.startsWith("service://")) {
            String serviceId = LoadBalancer.getServiceId(url);
            request.serviceId(serviceId);
            HealthService.Service instance = choose(serviceId);
            url = HttpKit.getEncodeUrl(WebContext.getRequestScheme(), instance.getAddress(), instance.getPort())
                    + url.substring("service://".length() + serviceId.length());
        }
        // This logs the path as received, because the resolved URL is set only on the next line's
        // call.
        log.debug("Consul LoadBalancer >>> {} {}", request.method(), request.path());
        Optional.ofNullable(request.headers()).filter(MapUtils::isNotEmpty).ifPresent(headers -> log.debug(">>>>>> headers: {}", JSON.format(headers)));
        Optional.ofNullable(request.queries()).filter(MapUtils::isNotEmpty).ifPresent(queries -> log.debug(">>>>>> queries: {}", JSON.format(queries)));
        return OKHttpClient.getInstance().invoke(request.path(url), properties);
    }
}
