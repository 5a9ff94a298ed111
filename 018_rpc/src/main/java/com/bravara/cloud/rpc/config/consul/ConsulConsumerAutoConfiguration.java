/*
 * Consumer-side Consul wiring. It is active when rpc.registry.consul is "true", Consul is enabled,
 * RpcReference is on the classpath and a bean annotated with EnableRpcAutoConfiguration exists. It
 * provides a discoveryClient backed by the ConsulClient, and a DiscoveryRefreshWatch built from
 * the Consul discovery properties. It also provides a ConsulRefreshListener that is handed the
 * discoveryClient bean.
 */
package com.bravara.cloud.rpc.config.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.bravara.cloud.rpc.config.RpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.registry.consul.ConsulDiscoveryClient;
import com.bravara.cloud.rpc.registry.consul.ConsulRefreshListener;
import com.bravara.cloud.rpc.registry.consul.DiscoveryRefreshWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.context.annotation.Bean;

/**
 * Description: 客户端配置类 <br>
 */
@Configurable
@ConditionalOnBean(annotation = EnableRpcAutoConfiguration.class)
@ConditionalOnClass(RpcReference.class)
@ConditionalOnConsulEnabled
@ConditionalOnProperty(prefix = "rpc.registry", name = {"consul"}, havingValue = "true")
public class ConsulConsumerAutoConfiguration extends RpcAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ConsulConsumerAutoConfiguration.class);

    // Uses the same bean name as the ZooKeeper client in RpcConsumerAutoConfiguration. Which one
    // exists depends on the two property conditions.
    @Bean(value = "discoveryClient")
    public DiscoveryClient consulDiscoveryClient(ConsulClient consulClient) {
        log.info("Bean '{}' has been injected", DiscoveryClient.class.getName());
        return new ConsulDiscoveryClient(consulClient);
    }

    @Bean
    public DiscoveryRefreshWatch discoveryRefreshWatch(ConsulDiscoveryProperties properties, ConsulClient consulClient) {
        log.info("Bean '{}' has been injected", DiscoveryRefreshWatch.class.getName());
        return new DiscoveryRefreshWatch(properties, consulClient);
    }

    @Bean
    @ConditionalOnProperty(name = "spring.cloud.consul.discovery.catalog-services-watch.enabled", matchIfMissing = true)
    public ConsulRefreshListener consulRefreshListener(DiscoveryClient discoveryClient) {
        log.info("Bean '{}' has been injected", ConsulRefreshListener.class.getName());
        // Receives whatever DiscoveryClient bean the context holds, normally the Consul one
        // declared above.
        return new ConsulRefreshListener(discoveryClient);
    }
}
