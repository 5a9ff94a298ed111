/*
 * Consumer-side discovery over ZooKeeper: it opens a session whose watcher rebuilds
 * ServiceAddressCache from the znode tree under the configured path. The tree is read as
 * path/serviceName/child, and each child's data holds one provider address, as ZkWatcher.register
 * writes it. Each read sets its watch again, so every change fires an event that leads back into
 * refresh.
 */
package com.bravara.cloud.rpc.registry.zookeeper;

import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.store.ServiceAddressCache;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkDiscoveryClient extends ZkWatcher implements DiscoveryClient {
    private static final Logger log = LoggerFactory.getLogger(ZkDiscoveryClient.class);

    public ZkDiscoveryClient(RpcProperties properties) {
        super(properties);
    }

    @Override
    public void connect() {
        try {
            // The session timeout is the configured interval. ZkWatcher.process runs first, so the
            // latch and re-watching are handled before anything else. Every event on a live
            // session reports SyncConnected, so nearly any event triggers a full refresh, not only
            // child changes.
            zooKeeper = new ZooKeeper(properties.getZookeeper(), properties.getInterval(), event -> {
                super.process(event);
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected
                        || event.getType() == Watcher.Event.EventType.NodeChildrenChanged) {
                    this.refresh();
                }
            });

            // Waits up to the timeout, in milliseconds, for process to count the latch down. The
            // boolean from await is not checked, so the method returns after the wait whether or
            // not the session is up.
            latch.await(properties.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException | IOException e) {
            log.error("Zookeeper connection broken", e);
        }
    }

    @Override
    public void refresh() {
        ServiceAddressCache.clearServiceAddresses();
        try {
            // Until the first provider creates the root path, a watch on its existence brings the
            // NodeCreated event that refreshes again.
            if (zooKeeper.exists(properties.getPath(), true) == null) {
                log.debug("Zookeeper path {} not created yet", properties.getPath());
                return;
            }
            List<String> serviceNames = zooKeeper.getChildren(properties.getPath(), true);
            if (CollectionUtils.isNotEmpty(serviceNames)) {
                for (String serviceName : serviceNames) {
                    String servicePath = properties.getPath().concat("/").concat(serviceName);
                    if (zooKeeper.exists(servicePath, true) != null) {
                        // For example, a path /rpc holding demo, whose child holds the data
                        // host:port, yields demo mapped to {host:port}. A service with no children
                        // gets no cache entry. The bytes are decoded with the platform default
                        // charset.
                        List<String> addressList = zooKeeper.getChildren(servicePath, true);
                        if (CollectionUtils.isNotEmpty(addressList)) {
                            Set<String> addressSet = new HashSet<>();
                            for (String address : addressList) {
                                String serverAddress = servicePath.concat("/").concat(address);
                                addressSet.add(new String(zooKeeper.getData(serverAddress, false, null)));
                            }
                            ServiceAddressCache.addServiceAddress(serviceName, addressSet);
                        }
                    }
                }
            }
        } catch (KeeperException | InterruptedException e) {
            log.error("Zookeeper connection broken", e);
        }

        log.debug("Received services update from zookeeper: {}", getServiceAddresses());
    }

    @Override
    public void destroy() {
        super.close();
    }
}
