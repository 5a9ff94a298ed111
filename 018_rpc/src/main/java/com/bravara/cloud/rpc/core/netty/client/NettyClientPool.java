/*
 * Keeps one commons-pool2 pool of Netty connections per server address. Each pool is created on
 * first use and shared with later calls through a static concurrent map.
 */
package com.bravara.cloud.rpc.core.netty.client;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.support.ConsumerExecutor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Netty 客户端连接池
 */
public class NettyClientPool {
    private static final ConcurrentHashMap<String, NettyClientPool> CLIENT_POOL_MAP = new ConcurrentHashMap<>();
    private final GenericObjectPool<NettyClientPoolProxy> pool;

    public NettyClientPool(String host, int port, Serializer serializer) {
        pool = new GenericObjectPool<>(new NettyClientPoolFactory(host, port, serializer));
        pool.setTestOnBorrow(true);
        // Each address allows at most 2 connections, and each one is validated when borrowed.
        pool.setMaxTotal(2);
    }

    public static GenericObjectPool<NettyClientPoolProxy> get(String serverAddress, String className, Serializer serializer) {
        // The map key is the address chosen by ConsumerExecutor, in host:port form; for example,
        // localhost:9000 splits into host localhost and port 9000. The serializer is only used
        // when the pool for that address is first built.
        serverAddress = ConsumerExecutor.getInstance().choose(serverAddress, className);
        NettyClientPool clientPool = CLIENT_POOL_MAP.get(serverAddress);
        if (clientPool != null) return clientPool.getPool();

        String[] array = serverAddress.split(":");
        clientPool = new NettyClientPool(array[0], Integer.parseInt(array[1]), serializer);
        // If another thread stored a pool first, the new pool is closed and the stored one is
        // returned, so each address keeps one pool.
        NettyClientPool existing = CLIENT_POOL_MAP.putIfAbsent(serverAddress, clientPool);
        if (existing != null) {
            clientPool.getPool().close();
            return existing.getPool();
        }
        return clientPool.getPool();
    }

    public GenericObjectPool<NettyClientPoolProxy> getPool() {
        return pool;
    }
}
