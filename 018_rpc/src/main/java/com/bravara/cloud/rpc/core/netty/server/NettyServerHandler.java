/*
 * Answers each decoded request on the Netty channel with the RpcResponse from ServiceExecutor, and
 * closes any channel that raises an error.
 */
package com.bravara.cloud.rpc.core.netty.server;

import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.support.ServiceExecutor;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty 服务端信息处理器
 */
public class NettyServerHandler extends SimpleChannelInboundHandler<RpcRequest> {
    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    @Override
    public void channelRead0(final ChannelHandlerContext ctx, RpcRequest request) {
        // writeAndFlush sends the reply through the pipeline's encoder right away instead of
        // waiting for a later flush.
        ctx.writeAndFlush(ServiceExecutor.getInstance().invokeService(request));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("Provider netty server caught exception", cause);
        ctx.close();
    }
}
