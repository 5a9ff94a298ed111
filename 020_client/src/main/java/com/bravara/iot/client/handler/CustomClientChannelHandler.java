/*
 * Handles decoded custom-protocol messages on the client side: each incoming message is routed by
 * its protocol byte to log a login acknowledgement, subscription content or a message response,
 * and a writer-idle event sends a heartbeat so the link stays alive while the client has nothing
 * else to send.
 */
package com.bravara.iot.client.handler;

import com.bravara.iot.common.handler.DefaultSimpleChannelHandler;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义协议客户端处理器
 */
public class CustomClientChannelHandler extends DefaultSimpleChannelHandler<BaseMessage> {
    private static final Logger log = LoggerFactory.getLogger(CustomClientChannelHandler.class);

    @Override
    public void handleMessage(ChannelHandlerContext ctx, BaseMessage msg) {
        // The protocol byte decides which concrete type msg is: the casts below expect SYSTEM to
        // arrive as SystemMessage and MESSAGE_RESPONSE as Message, otherwise a ClassCastException
        // is thrown, and any other protocol value is ignored.
        byte protocol = msg.protocol();
        if (protocol == MessageType.LOGIN_RESPONSE.getValue()) {
            log.debug(">>> login success");
        } else if (protocol == MessageType.SYSTEM.getValue()) {
            log.debug(">>> subscription: {}", ((SystemMessage) msg).content());
        } else if (protocol == MessageType.MESSAGE_RESPONSE.getValue()) {
            log.debug(">>> message: {}", ((Message) msg).content());
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only a writer-idle state sends a heartbeat; reader-idle and all-idle states and non-idle
        // events are consumed here without being passed on.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.WRITER_IDLE) {
                log.debug(">>> writer idle - [{}]", new Date());
                ctx.writeAndFlush(new HeartMessage());
            }
        }
    }
}
