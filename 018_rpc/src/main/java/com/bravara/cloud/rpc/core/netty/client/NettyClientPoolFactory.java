/*
 * A Commons Pool factory for Netty client connections to one fixed host and port. The pool calls
 * create to open a connection and wrap to track it. It calls validateObject to check that a
 * connection is still open, and destroyObject to release it.
 */
package com.bravara.cloud.rpc.core.netty.client;

import com.bravara.cloud.kit.serialize.Serializer;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Netty 客户端连接工厂: one connection to host:port per pooled object.
 */
public class NettyClientPoolFactory extends BasePooledObjectFactory<NettyClientPoolProxy> {
    private final String host;
    private final int port;
    private final Serializer serializer;

    public NettyClientPoolFactory(String host, int port, Serializer serializer) {
        this.host = host;
        this.port = port;
        this.serializer = serializer;
    }

    @Override
    public NettyClientPoolProxy create() throws Exception {
        // The constructor blocks until connected, and a failed connect throws from here into the
        // pool's borrow.
        return new NettyClientPoolProxy(host, port, serializer);
    }

    @Override
    public PooledObject<NettyClientPoolProxy> wrap(NettyClientPoolProxy client) {
        // DefaultPooledObject keeps the pool's state and timestamps for the connection.
        return new DefaultPooledObject<>(client);
    }

    /**
     * A closed connection fails validation on borrow, and the pool opens a new one.
     */
    @Override
    public boolean validateObject(PooledObject<NettyClientPoolProxy> p) {
        return p.getObject().isActive();
    }

    @Override
    public void destroyObject(PooledObject<NettyClientPoolProxy> p) {
        // Closes the channel and also shuts down the connection's own event loop thread.
        p.getObject().close();
    }
}
