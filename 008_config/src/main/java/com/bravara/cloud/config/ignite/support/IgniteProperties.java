/*
 * Holds the settings bound from the spring.data.ignite keys that IgniteAutoConfiguration reads to
 * size memory regions, choose a work directory and thread count, and configure discovery.
 */
package com.bravara.cloud.config.ignite.support;

import lombok.Data;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * ignite 配置属性
 */
@Data
@ConfigurationProperties(IgniteProperties.IGNITE_PREFIX)
public class IgniteProperties {
    /**
     * Keys are looked up under this prefix, e.g. spring.data.ignite.work-directory, or
     * spring.data.ignite.broker.name for the nested block.
     */
    public static final String IGNITE_PREFIX = "spring.data.ignite";
    /**
     * 线程数
     */
    private int threadPoolSize = IgniteConfiguration.DFLT_SYSTEM_CORE_THREAD_CNT;
    /**
     * 工作目录
     */
    private String workDirectory;
    /**
     * 持久化内存最小空间(MB)
     */
    private long persistenceInitialSize;
    /**
     * 持久化内存最大空间(MB)
     */
    private long persistenceMaxSize;
    /**
     * 不需要持久化内存最小空间(MB)
     */
    private long NotPersistenceInitialSize;
    /**
     * 不需要持久化内存最大空间(MB)
     */
    private long NotPersistenceMaxSize;
    /**
     * 发现信息封装类
     */
    private Broker broker;

    /**
     * Bound from the broker sub-keys, and staticIpAddresses starts as an empty array, so an unset
     * list still converts to an empty address list.
     */
    @Data
    public static class Broker {
        /**
         * 节点名称
         */
        private String name;
        /**
         * 是否启用群组
         */
        private boolean enableMulticastGroup;
        /**
         * 群组地址
         */
        private String multicastGroup;
        /**
         * 静态IP群集
         */
        private String[] staticIpAddresses = ArrayUtils.EMPTY_STRING_ARRAY;
    }
}
