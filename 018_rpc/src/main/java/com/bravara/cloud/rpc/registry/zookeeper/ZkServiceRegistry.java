/*
 * Provider-side registry that publishes each exported service as an ephemeral znode and keeps the
 * bean in ServiceBeanCache. The inherited constructor calls connect, which passes this object as
 * the session watcher. ZkWatcher.process therefore handles its events, and no refresh runs.
 * initScheduleJob starts only after connect has returned.
 */
package com.bravara.cloud.rpc.registry.zookeeper;

import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.store.ServiceBeanCache;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 注册中心
 */
public class ZkServiceRegistry extends ZkWatcher implements RegistryService {
    private static final Logger log = LoggerFactory.getLogger(ZkServiceRegistry.class);

    public ZkServiceRegistry(RpcProperties properties) {
        super(properties);
        super.initScheduleJob();
    }

    @Override
    public void connect() {
        try {
            zooKeeper = new ZooKeeper(properties.getRegistry().getZookeeper(), properties.getInterval(), this);
            // Unlike the discovery client, a timeout or failure here throws IllegalStateException,
            // which aborts construction. The interrupt flag is restored before the exception is
            // thrown.
            if (!latch.await(properties.getTimeout(), TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Zookeeper connection timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.error("Zookeeper connection broken", e);
            throw new IllegalStateException("Zookeeper connection interrupted", e);
        } catch (IOException e) {
            log.error("Zookeeper connection broken", e);
            throw new IllegalStateException("Zookeeper connection broken", e);
        }
    }

    @SneakyThrows
    @Override
    public void register(String serviceName, Object bean) {
        // Without a registry ZooKeeper address the node step is skipped, but the bean is still
        // cached. The node name is the local host IP plus the registry port. @SneakyThrows lets
        // checked host-lookup or ZooKeeper errors escape unchecked.
        if (StringUtils.hasLength(properties.getRegistry().getZookeeper())) {
            super.register(InetAddress.getLocalHost().getHostAddress() + ":" + properties.getRegistry().getPort(), serviceName);
        }

        ServiceBeanCache.addService(serviceName, bean);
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
        super.close();
    }
}
