/*
 * Discovers RPC providers through the Consul agent and mirrors their addresses into
 * ServiceAddressCache. getHealthServices visits each service the local agent knows and asks the
 * health endpoint for instances of that name tagged rpc. refresh rebuilds the shared address cache
 * from the passing instances. deregister removes every instance of one service name from the agent
 * and drops that name's cache entry.
 */
package com.bravara.cloud.rpc.registry.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.health.HealthServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;
import com.bravara.cloud.rpc.registry.AbstractDiscoveryClient;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.store.ServiceAddressCache;
import com.bravara.cloud.rpc.util.RegistryUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 服务发现
 */
public class ConsulDiscoveryClient extends AbstractDiscoveryClient implements DiscoveryClient {
    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryClient.class);
    private final ConsulClient consulClient;

    public ConsulDiscoveryClient(ConsulClient consulClient) {
        this.consulClient = consulClient;
    }

    /**
     * An instance is added once for each of its checks that carries a service id, so an instance
     * with two such checks appears twice and one with none is skipped. Callers cope with the
     * repeats through a Set or distinct(). With onlyPassing false, failing instances are included
     * too.
     */
    private List<HealthService> getHealthServices(boolean onlyPassing) {
        List<HealthService> services = new ArrayList<>();
        consulClient.getAgentServices().getValue().forEach((key, value) ->
                consulClient.getHealthServices(value.getService(),
                        HealthServicesRequest.newBuilder()
                                .setTag("rpc")
                                .setPassing(onlyPassing)
                                .setQueryParams(QueryParams.DEFAULT).build())
                        .getValue().forEach(service -> service.getChecks()
                        .stream().filter(check -> StringUtils.hasText(check.getServiceId()))
                        .forEach(check -> services.add(service))));

        return services;
    }

    @Override
    public void refresh() {
        // 清除所有缓存
        ServiceAddressCache.clearServiceAddresses();

        // 获取所有服务实例
        getHealthServices(true).stream().map(HealthService::getService)
                .forEach(service -> {
                    // The cache key is derived from the instance id through RegistryUtil.getKey,
                    // not taken from the Consul service name.
                    String serviceName = RegistryUtil.getKey(service.getId());
                    // 获取所有地址
                    Set<String> addressSet = ServiceAddressCache.getServiceAddress(serviceName);
                    // Adds to any set already cached for the key, so several instances under one
                    // key accumulate rather than overwrite each other. The clear at the start
                    // keeps stale addresses out.
                    if (addressSet == null) {
                        addressSet = new HashSet<>();
                    }
                    addressSet.add(service.getAddress() + ":" + service.getPort());

                    // 重新加入缓存
                    ServiceAddressCache.addServiceAddress(serviceName, addressSet);
                });

        log.debug("Received services update from consul: {}", getServiceAddresses());
    }

    /**
     * Uses all instances, passing or not, so unhealthy ones are removed as well. distinct() drops
     * the repeated ids getHealthServices can produce before each id is sent to the agent.
     */
    @Override
    public void deregister(String serviceName) {
        // 根据服务名取消实例
        getHealthServices(false).stream()
                .map(HealthService::getService)
                .filter(service -> serviceName.equals(service.getService()))
                .map(service -> service.getId())
                .distinct()
                .forEach(id -> consulClient.agentServiceDeregister(id));

        // 清除缓存中该服务名对应地址
        ServiceAddressCache.removeServiceAddress(serviceName);
    }

    @Override
    public void destroy() {

    }
}
