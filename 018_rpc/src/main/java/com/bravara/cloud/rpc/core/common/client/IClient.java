/*
 * Base for RPC clients: init copies the server address and serializer from the properties, and
 * subclasses send a request and return its response through invoke.
 */
package com.bravara.cloud.rpc.core.common.client;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;

/**
 * Client interface
 */
public abstract class IClient {
    protected String serverAddress;
    protected Serializer serializer;

    /**
     * Both fields stay null until this runs, so call it before invoke.
     */
    public void init(RpcProperties properties) {
        this.serverAddress = properties.getServerAddress();
        this.serializer = properties.getSerializer().serializer;
    }

    public abstract RpcResponse invoke(RpcRequest request);
}
