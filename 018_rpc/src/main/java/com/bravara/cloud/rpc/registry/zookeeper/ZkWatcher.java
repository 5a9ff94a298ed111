/*
 * Shared base for both ZooKeeper clients: it owns the session handle and a connect latch, reacts
 * to connection events, and writes or removes the znodes for a service. Subclasses supply connect,
 * which must create zooKeeper and wait on latch. The constructor calls connect at once, so later
 * methods assume a session exists. Registration builds a persistent root and a persistent service
 * node, with an ephemeral child per host that vanishes when the session ends.
 */
package com.bravara.cloud.rpc.registry.zookeeper;

import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.AbstractDiscoveryClient;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZookeeperClient
 */
public abstract class ZkWatcher extends AbstractDiscoveryClient implements Watcher {
    private static final Logger log = LoggerFactory.getLogger(ZkWatcher.class);
    ZooKeeper zooKeeper;
    /**
     * Counted down once, on the first SyncConnected event. A CountDownLatch cannot be reset, so a
     * connect after expiry finds it already at zero and does not wait.
     */
    CountDownLatch latch = new CountDownLatch(1);

    ZkWatcher(RpcProperties properties) {
        super(properties);
        // Runs before any subclass constructor body, so subclass work such as initScheduleJob
        // follows an established or failed connection.
        this.connect();
    }

    public abstract void connect();

    @Override
    public void process(WatchedEvent event) {
        String path = event.getPath();
        Event.KeeperState state = event.getState();
        Event.EventType type = event.getType();
        log.debug("Watcher path: {}, state: {}, type: {}", path, state, type);
        if (state == Event.KeeperState.SyncConnected) {
            if (type == Event.EventType.None) {
                log.debug("Zookeeper connection successful");
                latch.countDown();
            }
        } else if (event.getState() == Event.KeeperState.Expired) {
            log.debug("Zookeeper try reconnection");
            this.connect();
        }

        // ZooKeeper watches fire only once. Re-arming an exists watch on the event's path keeps
        // notifications coming.
        if (path != null) {
            try {
                zooKeeper.exists(path, true);
            } catch (KeeperException | InterruptedException e) {
                log.error("Zookeeper connection broken", e);
            }
        }
    }

    public void close() {
        if (zooKeeper != null) {
            try {
                zooKeeper.close();
                log.info("Zookeeper connection closed");
            } catch (InterruptedException e) {
                log.error("Zookeeper connection broken", e);
            }
        }
    }

    @SneakyThrows
    private void createNode(String path) {
        if (zooKeeper.exists(path, true) == null) {
            zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    @SneakyThrows
    private void createNode(String path, byte[] bytes) {
        // Any existing node, including one left by an earlier session, is deleted before the
        // ephemeral node is created. Version -1 matches any version.
        if (zooKeeper.exists(path, true) != null) {
            zooKeeper.delete(path, -1);
        }
        zooKeeper.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    protected void register(String host, String serviceName) {
        this.createNode(properties.getPath());
        String servicePath = properties.getPath().concat("/").concat(serviceName);
        this.createNode(servicePath);
        String serverAddress = servicePath.concat("/").concat(host);
        this.createNode(serverAddress, host.getBytes());
        log.debug("Register remote service of {}", serverAddress);
    }

    public void deregister(String serviceName) {
        String servicePath = properties.getPath().concat("/").concat(serviceName);
        try {
            Stat servicePathStat = zooKeeper.exists(servicePath, true);
            if (servicePathStat != null) {
                List<String> childPath = zooKeeper.getChildren(servicePath, true);
                if (CollectionUtils.isNotEmpty(childPath)) {
                    for (String path : childPath) {
                        zooKeeper.delete(servicePath.concat("/").concat(path), -1);
                    }
                }

                // Children are deleted first because ZooKeeper refuses to delete a node that has
                // children. The service node is deleted with the version read by exists, so a data
                // change in between fails with a KeeperException, which is only logged.
                zooKeeper.delete(servicePath, servicePathStat.getVersion());
            } else {
                log.info("znode key [{}] not found", servicePath);
            }
        } catch (KeeperException | InterruptedException e) {
            log.error("Zookeeper connection broken", e);
        }
    }
}
