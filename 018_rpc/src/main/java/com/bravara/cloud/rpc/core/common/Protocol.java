package com.bravara.cloud.rpc.core.common;

import com.bravara.cloud.rpc.core.common.client.IClient;
import com.bravara.cloud.rpc.core.common.server.IServer;
import com.bravara.cloud.rpc.core.mina.server.MinaServer;
import com.bravara.cloud.rpc.core.netty.client.NettyClient;
import com.bravara.cloud.rpc.core.netty.server.NettyServer;
import com.bravara.cloud.rpc.core.servlet.client.ServletClient;
import com.bravara.cloud.rpc.core.servlet.server.JettyServer;

/**
 * 传输协议: the server a provider starts and the client a consumer calls it with. Netty and Mina
 * frame messages alike, so the Netty client also calls a Mina server.
 */
public enum Protocol {
    NETTY(NettyServer.class, NettyClient.class),
    MINA(MinaServer.class, NettyClient.class),
    JETTY(JettyServer.class, ServletClient.class);

    public final Class<? extends IServer> serverClass;
    public final Class<? extends IClient> clientClass;

    Protocol(Class<? extends IServer> serverClass, Class<? extends IClient> clientClass) {
        this.serverClass = serverClass;
        this.clientClass = clientClass;
    }
}
