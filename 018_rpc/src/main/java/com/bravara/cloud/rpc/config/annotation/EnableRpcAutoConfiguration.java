package com.bravara.cloud.rpc.config.annotation;

import com.bravara.cloud.rpc.config.RpcConsumerAutoConfiguration;
import com.bravara.cloud.rpc.config.consul.ConsulConsumerAutoConfiguration;
import com.bravara.cloud.rpc.config.consul.ConsulServiceAutoConfiguration;
import com.bravara.cloud.rpc.config.zookeeper.ZkServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启RPC: 消费端、ZooKeeper/Consul 注册与发现配置, 各自按 rpc.* 属性生效.
 * The consumer configuration comes first: it is always active, so it is the one that holds the
 * transaction advisors that all RPC configurations inherit.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({RpcConsumerAutoConfiguration.class, ConsulConsumerAutoConfiguration.class,
        ZkServiceAutoConfiguration.class, ConsulServiceAutoConfiguration.class})
public @interface EnableRpcAutoConfiguration {
}
