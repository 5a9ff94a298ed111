package com.bravara.iot.common.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Hands each inbound message of type T to handleMessage; the message is released afterwards.
 */
public abstract class DefaultSimpleChannelHandler<T> extends SimpleChannelInboundHandler<T> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T msg) {
        handleMessage(ctx, msg);
    }

    protected abstract void handleMessage(ChannelHandlerContext ctx, T msg);
}
