/*
 * Boots the monitor service with scheduling enabled and supplies an Elasticsearch TransportClient
 * that Spring closes on shutdown. The client is bound to the configured cluster name and gets one
 * transport address for each entry of cluster-nodes.
 */
package com.bravara.cloud.monitor;

import java.net.InetSocketAddress;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 监控服务启动类
 */
@MonitorApplication
@EnableScheduling
public class MonitorServer {
    public static void main(String[] args) {
        SpringApplication.run(MonitorServer.class, args);
    }

    /**
     * 索引清理(IndicesSchedulerJob)所用的传输客户端
     */
    @Bean(destroyMethod = "close")
    public TransportClient transportClient(@Value("${spring.data.elasticsearch.cluster-name}") String clusterName,
                                           @Value("${spring.data.elasticsearch.cluster-nodes}") String[] clusterNodes) {
        // Netty's processor count is already set by the other Netty clients (Redis, MQTT)
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        TransportClient client = new PreBuiltTransportClient(Settings.builder().put("cluster.name", clusterName).build());
        for (String node : clusterNodes) {
            // Each entry must be host:port after trimming, so " es1:9300 " gives host es1 and port
            // 9300. An entry without a colon throws ArrayIndexOutOfBoundsException and a
            // non-numeric port throws NumberFormatException, either of which fails context
            // startup.
            String[] hostPort = node.trim().split(":");
            client.addTransportAddress(new TransportAddress(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]))));
        }
        return client;
    }
}
