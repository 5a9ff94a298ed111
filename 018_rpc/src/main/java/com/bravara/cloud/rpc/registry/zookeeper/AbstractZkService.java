/*
 * Registers and removes RPC service addresses as a ZooKeeper tree of the form
 * {root}/{serviceName}/{host}. Subclasses supply the connection and a scheduled job through the
 * two abstract hooks, which the constructor calls in that order. All instances share the static
 * connection. Root and service nodes are persistent, while each host node is ephemeral and
 * disappears when the session that created it ends.
 */
package com.bravara.cloud.rpc.registry.zookeeper;

import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.AbstractDiscoveryClient;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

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

public abstract class AbstractZkService extends AbstractDiscoveryClient {
    private static final Logger log = LoggerFactory.getLogger(AbstractZkService.class);

    protected static ReentrantLock lock = new ReentrantLock(true);
    protected final RpcProperties properties;
    /**
     * Static, so replacing or nulling it in watcherHandle affects every instance.
     */
    static ZooKeeper zooKeeper;

    AbstractZkService(RpcProperties properties) {
        this.properties = properties;
        // These hooks run inside the superclass constructor, before any subclass instance field
        // initializers have run.
        initZooKeeper();
        initScheduleJob();
    }

    public abstract void initZooKeeper();

    public abstract void initScheduleJob();

    /**
     * 监听事件处理：会话过期时关闭连接，并重新监听事件路径
     *
     * @param event Zookeeper事件
     */
    void watcherHandle(WatchedEvent event) {
        if (event.getState() == Watcher.Event.KeeperState.Expired) {
            try {
                zooKeeper.close();
            } catch (InterruptedException e) {
                log.error("Zookeeper connection broken", e);
            }
            zooKeeper = null;
        }
        // ZooKeeper watches fire only once, so calling exists with watch=true re-arms the watch on
        // the event's path.
        Optional.ofNullable(event.getPath()).ifPresent(path -> {
            try {
                zooKeeper.exists(path, true);
            } catch (KeeperException | InterruptedException e) {
                log.error("Zookeeper connection broken", e);
            }
        });
    }

    /**
     * 创建持久化ZNode节点
     *
     * @param path 节点key
     */
    @SneakyThrows
    private void createNode(String path) {
        // Passing true to exists also leaves a watch on the node, whose events reach the
        // connection's watcher.
        if (Objects.isNull(zooKeeper.exists(path, true))) {
            zooKeeper.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        }
    }

    /**
     * 创建临时ZNode节点
     *
     * @param path  节点key
     * @param bytes 节点value
     */
    @SneakyThrows
    private void createNode(String path, byte[] bytes) {
        if (Objects.nonNull(zooKeeper.exists(path, true))) {
            // Version -1 deletes whatever version is stored, so the new create never fails because
            // the node already exists.
            zooKeeper.delete(path, -1);
        }
        zooKeeper.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
    }

    /**
     * 服务注册
     */
    protected void register(String host, String serviceName) {
        // 创建根节点
        createNode(properties.getPath());
        // 创建{根节点}/{serviceName}节点
        String servicePath = properties.getPath().concat("/").concat(serviceName);
        // ZooKeeper does not create missing parents, so the root and service nodes must exist
        // before the host node, e.g. /rpc, then /rpc/demo, then /rpc/demo/h1.
        createNode(servicePath);
        // 创建{根节点}/{serviceName}/{host} 节点
        String serverAddress = servicePath.concat("/").concat(host);
        createNode(serverAddress, host.getBytes());

        log.debug("Register remote service of {}", serverAddress);
    }

    /**
     * 删除ZNode节点
     *
     * @param serviceName 服务名
     */
    public void deregister(String serviceName) {
        String servicePath = properties.getPath().concat("/").concat(serviceName);
        try {
            Stat servicePathStat = zooKeeper.exists(servicePath, true);
            if (Objects.nonNull(servicePathStat)) {
                List<String> childPath = zooKeeper.getChildren(servicePath, true);
                if (CollectionUtils.isNotEmpty(childPath)) {
                    for (String path : childPath) {
                        // Children are removed first because ZooKeeper refuses to delete a node
                        // that still has children.
                        zooKeeper.delete(servicePath.concat("/").concat(path), -1);
                    }
                }
                // Deletes only if the node's data version still matches what exists returned; a
                // mismatch is logged like any other KeeperException.
                zooKeeper.delete(servicePath, servicePathStat.getVersion());
            } else {
                log.info("znode key [{}] not found", servicePath);
            }
        } catch (KeeperException | InterruptedException e) {
            log.error("Zookeeper connection broken", e);
        }
    }
}
