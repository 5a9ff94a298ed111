/*
 * Reloads the consumer's RPC service addresses each time a HeartbeatEvent is published in the
 * application context.
 */
package com.bravara.cloud.rpc.registry.consul;

import com.bravara.cloud.rpc.registry.DiscoveryClient;

import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.ApplicationListener;

/**
 * 服务列表刷新: reloads the RPC addresses on each HeartbeatEvent that DiscoveryRefreshWatch
 * publishes.
 */
public class ConsulRefreshListener implements ApplicationListener<HeartbeatEvent> {
    private final DiscoveryClient discoveryClient;

    public ConsulRefreshListener(DiscoveryClient discoveryClient) {
        this.discoveryClient = discoveryClient;
    }

    @Override
    public void onApplicationEvent(HeartbeatEvent event) {
        // Every heartbeat triggers a full refresh, whatever the event carries.
        discoveryClient.refresh();
    }
}
