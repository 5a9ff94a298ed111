/*
 * Base for discovery clients. It reads known service addresses from ServiceAddressCache and picks
 * one per call with a shared round-robin counter. Subclasses call initScheduleJob to start the
 * periodic rollback retry.
 */
package com.bravara.cloud.rpc.registry;

import com.bravara.cloud.kit.AtomicIntegerRoundRobin;
import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.core.support.ServiceExecutor;
import com.bravara.cloud.rpc.store.ServiceAddressCache;
import com.bravara.cloud.rpc.store.ServiceBeanCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractDiscoveryClient {
    protected RpcProperties properties;
    /**
     * The counter is static, so it is shared by all instances and all service names.
     */
    private static final AtomicIntegerRoundRobin ROUND_ROBIN = new AtomicIntegerRoundRobin();

    protected AbstractDiscoveryClient(RpcProperties properties) {
        this.properties = properties;
    }

    /**
     * The first run comes 30 seconds after scheduling and then repeats every 60 seconds. Each run
     * retries rollbacks for every service in ServiceBeanCache with the configured serializer. Each
     * call creates its own executor and job.
     */
    protected void initScheduleJob() {
        // rollback配置
        getSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> ServiceExecutor.getInstance()
                        .retryRollbackService(ServiceBeanCache.keysService(),
                                properties.getSerializer()),
                30, 60, TimeUnit.SECONDS);
    }

    public Map<String, Set<String>> getServiceAddresses() {
        return ServiceAddressCache.getServiceAddresses();
    }

    public String choose(String serviceName) {
        Set<String> addressSet = ServiceAddressCache.getServiceAddress(serviceName);
        // Returns null when the service has no known addresses.
        if (CollectionUtils.isEmpty(addressSet)) return null;

        // The set is copied into an array so it can be indexed. The order of the array follows the
        // set's iteration order.
        String[] addresses = addressSet.toArray(new String[0]);
        return addresses[ROUND_ROBIN.totalIndex(addresses.length).incrementAndGet()];
    }

    private static ScheduledThreadPoolExecutor getSingleThreadScheduledExecutor() {
        ScheduledThreadPoolExecutor singleThreadScheduledExecutor =
                new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setNameFormat("rollback-%d").build());
        singleThreadScheduledExecutor.setKeepAliveTime(0L, TimeUnit.NANOSECONDS);
        return singleThreadScheduledExecutor;
    }

    public AbstractDiscoveryClient() {}
}
