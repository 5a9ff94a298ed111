/*
 * Starts an embedded Ignite node from IgniteProperties and exposes it, a messaging facade and a
 * default cache as beans. The node gets a non-persistent default data region, a separately named
 * persistent region and a cache-backed checkpoint SPI. It discovers peers through either multicast
 * or a fixed address list. The messaging and cache beans both take the started node, so it is
 * created and activated before they use it.
 */
package com.bravara.cloud.config.ignite.support;

import com.bravara.cloud.config.ignite.EnableIgniteAutoConfiguration;

import java.util.Arrays;

import javax.annotation.Resource;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteMessaging;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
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

@Configuration
@ConditionalOnBean(annotation = EnableIgniteAutoConfiguration.class)
@EnableConfigurationProperties(IgniteProperties.class)
public class IgniteAutoConfiguration {
    /**
     * Protected, and shared by the persistent region and the default cache, so that cache's
     * entries land in persisted storage.
     */
    protected static final String DATA_REGION_NAME = "ignite-data-region";
    /**
     * CheckPoint cache name
     */
    private static final String DEFAULT_CACHE_NAME = "ignite-cache-checkpoint";
    /**
     * Non-persistent data region name
     */
    private static final String CACHE_REGION = "ignite-cache-region";
    /**
     * Default cache name
     */
    private static final String CACHE_DEFAULT = "ignite-cache-default";
    @Resource
    private IgniteProperties properties;

    @Bean(value = "igniteCache")
    public Ignite ignite() {
        IgniteProperties.Broker brokerConfig = properties.getBroker();
        // Checkpoints are kept in the Ignite cache named by DEFAULT_CACHE_NAME.
        CacheCheckpointSpi spi = new CacheCheckpointSpi();

        spi.setCacheName(DEFAULT_CACHE_NAME);

        DataRegionConfiguration notPersistenceRegion = new DataRegionConfiguration()
                .setPersistenceEnabled(false)
                .setName(CACHE_REGION);
        // Sizes are configured in megabytes and converted to bytes, so 512 becomes 512 * 1024 *
        // 1024 = 536870912. The long factors keep values of 2048 and above from overflowing int.
        // Zero or a negative value leaves Ignite's default size.
        if (properties.getNotPersistenceInitialSize() > 0)
            notPersistenceRegion.setInitialSize(properties.getNotPersistenceInitialSize() * 1024L * 1024L);
        if (properties.getNotPersistenceMaxSize() > 0)
            notPersistenceRegion.setMaxSize(properties.getNotPersistenceMaxSize() * 1024L * 1024L);

        DataRegionConfiguration persistenceRegion = new DataRegionConfiguration()
                .setPersistenceEnabled(true)
                .setName(DATA_REGION_NAME);
        if (properties.getPersistenceInitialSize() > 0)
            persistenceRegion.setInitialSize(properties.getPersistenceInitialSize() * 1024L * 1024L);
        if (properties.getPersistenceMaxSize() > 0)
            persistenceRegion.setMaxSize(properties.getPersistenceMaxSize() * 1024L * 1024L);

        // If the discovery port is busy, the node tries ports from the local port up to five
        // beyond it.
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi().setLocalPortRange(5);
        // A multicast group finds peers on the network; otherwise only the configured static
        // addresses are probed.
        if (brokerConfig.isEnableMulticastGroup()) {
            discoverySpi.setIpFinder(new TcpDiscoveryMulticastIpFinder().setMulticastGroup(brokerConfig.getMulticastGroup()));
        } else {
            discoverySpi.setIpFinder(new TcpDiscoveryVmIpFinder()
                    .setAddresses(Arrays.asList(brokerConfig.getStaticIpAddresses())));
        }

        // Caches without an explicit region use the non-persistent default region. Only caches
        // that name DATA_REGION_NAME are persisted, under the configured storage path.
        Ignite ignite = Ignition.start(new IgniteConfiguration()
                .setCheckpointSpi(new CheckpointSpi[]{spi})
                .setIgniteInstanceName(brokerConfig.getName())
                .setGridLogger(new Slf4jLogger(LoggerFactory.getLogger("org.apache.ignite")))
                .setSystemThreadPoolSize(properties.getThreadPoolSize())
                .setDataStorageConfiguration(
                        new DataStorageConfiguration()
                                .setDefaultDataRegionConfiguration(notPersistenceRegion)
                                .setDataRegionConfigurations(new DataRegionConfiguration[]{persistenceRegion})
                                .setStoragePath(properties.getPersistenceStorePath())
                )
                .setDiscoverySpi(discoverySpi)
        );
        // A node with a persistent region starts inactive, and its caches cannot be used until the
        // cluster is activated.
        ignite.cluster().active(true);
        return ignite;
    }

    @Bean(value = "igniteMessaging")
    public IgniteMessaging igniteMessaging(Ignite ignite) {
        // Messages sent through this bean go to remote nodes only, never to the local one.
        return ignite.message(ignite.cluster().forRemotes());
    }

    @Bean(value = "defaultIgniteCache")
    public IgniteCache defaultIgniteCache(Ignite ignite) {
        // Returns the cache of this name if it already exists in the cluster. Otherwise it creates
        // the cache, partitioned across nodes, in the persistent region.
        return ignite.getOrCreateCache(new CacheConfiguration()
                .setDataRegionName(DATA_REGION_NAME)
                .setCacheMode(CacheMode.PARTITIONED)
                .setName(CACHE_DEFAULT));
    }
}
