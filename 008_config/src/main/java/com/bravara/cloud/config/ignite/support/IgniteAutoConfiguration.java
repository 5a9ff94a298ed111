/*
 * Starts an embedded Ignite node as a Spring bean when a bean carries
 * EnableIgniteAutoConfiguration, using sizes, directory, thread count and discovery settings from
 * IgniteProperties. The ignite method builds a checkpoint SPI, a default in-memory region, a
 * disk-backed region and either multicast or static-IP discovery, then starts and activates the
 * node. The messaging and cache beans take that active node as a parameter, so Spring builds them
 * after it.
 */
package com.bravara.cloud.config.ignite.support;

import com.bravara.cloud.config.ignite.EnableIgniteAutoConfiguration;

import java.util.Arrays;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.checkpoint.CheckpointSpi;
import org.apache.ignite.spi.checkpoint.cache.CacheCheckpointSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ignite配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(annotation = EnableIgniteAutoConfiguration.class)
@EnableConfigurationProperties(IgniteProperties.class)
public class IgniteAutoConfiguration {
    /*
     * 节点唯一标识，重启之后不变
     */
    private static final String CONSISTENT_ID = "ignite";
    /**
     * 持久化数据区
     */
    protected static final String DATA_REGION_NAME = "ignite-data-region";
    /**
     * 检查点缓存
     */
    private static final String DEFAULT_CACHE_NAME = "ignite-cache-checkpoint";
    /**
     * 缓存区
     */
    private static final String CACHE_REGION = "ignite-cache-region";
    /**
     * 默认缓存
     */
    private static final String CACHE_DEFAULT = "ignite-cache-default";

    /**
     * 通过当前客户端启动Ignite服务
     */
    @Bean("igniteCache")
    public Ignite ignite(IgniteProperties properties) {
        // Discovery settings come from the nested broker block, and its name also becomes the
        // Ignite instance name below.
        IgniteProperties.Broker brokerConfig = properties.getBroker();

        // 设置检查点配置
        CacheCheckpointSpi spi = new CacheCheckpointSpi();
        // Checkpoints made through this SPI are stored in the Ignite cache with this name.
        spi.setCacheName(DEFAULT_CACHE_NAME);

        // 设置内存配置
        DataRegionConfiguration notPersistenceRegion = new DataRegionConfiguration()
                .setPersistenceEnabled(false)
                .setName(CACHE_REGION);
        // Sizes are in megabytes, and a zero (the field default) or negative value skips the
        // setter and keeps Ignite's own default for the region.
        if (properties.getNotPersistenceInitialSize() > 0) {
            // The MB value is scaled to bytes, e.g. 512 becomes 512 * 1024 * 1024 = 536870912.
            notPersistenceRegion.setInitialSize(properties.getNotPersistenceInitialSize() * 1024L * 1024L);
        }
        if (properties.getNotPersistenceMaxSize() > 0) {
            notPersistenceRegion.setMaxSize(properties.getNotPersistenceMaxSize() * 1024L * 1024L);
        }

        // 给Ignite节点设置磁盘存储.
        DataRegionConfiguration persistenceRegion = new DataRegionConfiguration()
                .setPersistenceEnabled(true)
                .setName(DATA_REGION_NAME);
        // The same MB-to-bytes rule applies to the disk-backed region that the default cache uses.
        if (properties.getPersistenceInitialSize() > 0) {
            persistenceRegion.setInitialSize(properties.getPersistenceInitialSize() * 1024L * 1024L);
        }
        if (properties.getPersistenceMaxSize() > 0) {
            persistenceRegion.setMaxSize(properties.getPersistenceMaxSize() * 1024L * 1024L);
        }

        // 设置发现SPI，配置两种方式组播和静态IP
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi().setLocalPortRange(5);
        // The two finders exclude each other: when the flag is true, staticIpAddresses is never
        // read, and when it is false, multicastGroup is ignored.
        if (brokerConfig.isEnableMulticastGroup()) {
            discoverySpi.setIpFinder(new TcpDiscoveryMulticastIpFinder().setMulticastGroup(brokerConfig.getMulticastGroup()));
        } else {
            // With no addresses configured the list is empty, since the property defaults to an
            // empty array.
            discoverySpi.setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(Arrays.asList(brokerConfig.getStaticIpAddresses())));
        }

        // 创建Ignite节点配置
        IgniteConfiguration igniteConfig = new IgniteConfiguration()
                .setWorkDirectory(properties.getWorkDirectory()) // 工作目录
                .setConsistentId(CONSISTENT_ID) // 节点唯一标识
                .setCheckpointSpi(new CheckpointSpi[]{spi})
                .setIgniteInstanceName(brokerConfig.getName()) // 设置当前Ignite节点名称
                .setGridLogger(new Slf4jLogger(LoggerFactory.getLogger("org.apache.ignite")))
                .setSystemThreadPoolSize(properties.getThreadPoolSize())
                .setDataStorageConfiguration(new DataStorageConfiguration()
                        .setDefaultDataRegionConfiguration(notPersistenceRegion) // 设置默认非持久性数据区配置
                        .setDataRegionConfigurations(persistenceRegion) // 设置 ignite-data-region 数据区配置
                )
                .setDiscoverySpi(discoverySpi);

        // 使用预定义配置启动Ignite节点
        Ignite ignite = Ignition.start(igniteConfig);

        // 激活集群
        ignite.cluster().state(ClusterState.ACTIVE);
        // Activation comes before return, because a cluster with a persistent region starts
        // inactive and could not serve caches to the beans built from it.
        return ignite;
    }

    /**
     * ignite 消息传递设置
     */
    @Bean("igniteMessaging")
    public IgniteMessaging igniteMessaging(Ignite ignite) {
        // The facade is bound to the remote-node group, so messages sent through it go to other
        // nodes and not to this one.
        return ignite.message(ignite.cluster().forRemotes());
    }

    /**
     * ignite 默认缓存
     */
    @Bean("defaultIgniteCache")
    public IgniteCache<String, Object> defaultIgniteCache(Ignite ignite) {
        // An existing cache with this name is reused; otherwise it is created, partitioned across
        // nodes and kept in the persistent region, so its entries survive restarts.
        return ignite.getOrCreateCache(new CacheConfiguration<String, Object>()
                .setDataRegionName(DATA_REGION_NAME)
                .setCacheMode(CacheMode.PARTITIONED)
                .setName(CACHE_DEFAULT));
    }
}
