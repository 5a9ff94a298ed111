/*
 * Sends one RPC request over a pooled Netty connection and waits for its reply. The pool for the
 * chosen server comes from NettyClientPool. An RpcCallbackFuture for the request is created before
 * sending so NettyClientHandler can find it by id. Any failure becomes an error RpcResponse
 * carrying the request context.
 */
package com.bravara.cloud.rpc.core.netty.client;

import com.bravara.cloud.rpc.core.common.bean.RpcCallbackFuture;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.client.IClient;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty客户端
 */
public class NettyClient extends IClient {
    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    @Override
    public RpcResponse invoke(RpcRequest request) {
        GenericObjectPool<NettyClientPoolProxy> pool = null;
        RpcCallbackFuture future = null;
        NettyClientPoolProxy client = null;
        try {
            pool = NettyClientPool.get(serverAddress, request.className(), serializer);
            future = new RpcCallbackFuture(request);
            client = pool.borrowObject();
            client.send(request);
            return future.get(request.timeout());

        } catch (Exception e) {
            log.error("Client exception: {}", e.getMessage(), e);
            return new RpcResponse().error(e).context(request.context());
        } finally {
            // Cleanup runs on success, timeout and error alike. The entry for the request id is
            // removed, and the connection goes back to the pool only if one was actually borrowed.
            if (future != null) future.remove(request.id());
            if (pool != null && client != null) pool.returnObject(client);
        }
    }
}
