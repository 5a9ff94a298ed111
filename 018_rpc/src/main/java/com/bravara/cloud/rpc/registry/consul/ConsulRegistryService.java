/*
 * Provider-side registry that keeps exported beans only in the shared static ServiceBeanCache.
 * register stores a bean under its key, the getters read that cache, and destroy empties it.
 * Nothing here writes to Consul; the constructor only starts the inherited schedule job after
 * passing properties up.
 */
package com.bravara.cloud.rpc.registry.consul;

import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.AbstractDiscoveryClient;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.store.ServiceBeanCache;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务注册
 */
public class ConsulRegistryService extends AbstractDiscoveryClient implements RegistryService {
    private static final Logger log = LoggerFactory.getLogger(ConsulRegistryService.class);

    public ConsulRegistryService(RpcProperties properties) {
        super(properties);
        super.initScheduleJob();
    }

    @Override
    public void register(String key, Object obj) {
        ServiceBeanCache.addService(key, obj);
        log.debug("{}", getServices());
    }

    @Override
    public Map<String, Object> getServices() {
        return ServiceBeanCache.getServices();
    }

    @Override
    public Object getService(String key) {
        return ServiceBeanCache.getService(key);
    }

    @Override
    public void destroy() {
        ServiceBeanCache.clearServices();
    }
}
