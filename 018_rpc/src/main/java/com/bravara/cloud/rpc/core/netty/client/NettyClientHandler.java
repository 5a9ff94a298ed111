/*
 * Routes each RpcResponse read from a Netty channel to the RpcCallbackFuture registered under the
 * same id, which is how NettyClient's waiting invoke gets its result.
 */
package com.bravara.cloud.rpc.core.netty.client;

import com.bravara.cloud.rpc.core.common.bean.RpcCallbackFuture;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty 客户端信息处理器
 */
public class NettyClientHandler extends SimpleChannelInboundHandler<RpcResponse> {
    private static final Logger log = LoggerFactory.getLogger(NettyClientHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RpcResponse response) {
        RpcCallbackFuture future = RpcCallbackFuture.get(response.id());
        // No future is found when the id is unknown or its call has already ended and removed the
        // entry. The response is then logged and dropped.
        if (future == null) {
            log.warn("No waiting call for response id {}", response.id());
            return;
        }
        // Registers the future again under the same id before the response is set.
        future.put(response.id(), future);
        future.setResponse(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Netty client caught exception", cause);
        ctx.close();
    }
}
