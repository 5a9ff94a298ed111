/*
 * Runs a blocking Consul catalog-services query that returns when the service list changes or the
 * configured watch timeout passes, then publishes a heartbeat event carrying Consul's index so
 * listeners can refresh their service lists. The last index Consul returned is kept and sent back
 * on the next call, so each query waits for changes after the previous answer.
 * setApplicationEventPublisher must have run before catalogServicesWatch, which publishes through
 * that publisher.
 */
package com.bravara.cloud.rpc.registry.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;

import io.micrometer.core.annotation.Timed;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.consul.discovery.ConsulCatalogWatch;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.context.ApplicationEventPublisher;

public class DiscoveryRefreshWatch extends ConsulCatalogWatch {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryRefreshWatch.class);
    private final ConsulDiscoveryProperties properties;
    private final ConsulClient consul;
    /**
     * Last catalog index seen from Consul; stays null until a response carries an index.
     */
    private final AtomicReference<BigInteger> catalogServicesIndex = new AtomicReference<>();
    private ApplicationEventPublisher publisher;

    /**
     * 监听服务注册事件, 服务列表刷新
     *
     * @param properties consul配置
     * @param consul     consul客户端
     */
    public DiscoveryRefreshWatch(ConsulDiscoveryProperties properties, ConsulClient consul) {
        super(properties, consul);
        this.properties = properties;
        this.consul = consul;
    }

    /**
     * 微服务状态变化事件监听
     *
     * @param publisher 事件发布者
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
        // Kept in this class's own field, which catalogServicesWatch publishes through.
        this.publisher = publisher;
    }

    @Timed("consul.watch-catalog-services")
    public void catalogServicesWatch() {
        try {
            // With no stored index yet, the query is sent with -1.
            long index = -1;
            if (Objects.nonNull(catalogServicesIndex.get())) {
                index = catalogServicesIndex.get().longValue();
            }

            Response<Map<String, List<String>>> response = consul.getCatalogServices(
                    new QueryParams(properties.getCatalogServicesWatchTimeout(), index), properties.getAclToken());
            Long consulIndex = response.getConsulIndex();
            if (Objects.nonNull(consulIndex)) {
                // Only a non-null index replaces the stored one, so an index-less response keeps
                // the previous value for the next query.
                catalogServicesIndex.set(BigInteger.valueOf(consulIndex));
            }

            // 微服务列表状态变化, 事件触发
            publisher.publishEvent(new HeartbeatEvent(this, consulIndex));
            log.trace("Received services update from consul: {}, index: {}", response.getValue(), consulIndex);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so no event is published, and the stored index
            // is left as it was for the next call.
            log.error("Error watching Consul CatalogServices", e);
        }
    }

}
