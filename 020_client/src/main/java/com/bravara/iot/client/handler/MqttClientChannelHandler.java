/*
 * Bridges a Netty channel to an MqttClient: each decoded MQTT packet is forwarded by its type to
 * the matching client method, CONNECT is sent once the channel becomes active, and PINGREQ is sent
 * on writer idle. When the channel goes inactive, a reconnect is scheduled on the channel's event
 * loop after the retry interval from the options. Exceptions close the channel, so they reach that
 * same reconnect through channelInactive.
 */
package com.bravara.iot.client.handler;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.common.handler.DefaultSimpleChannelHandler;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Sharing one instance across pipelines works because both fields are final and set only in the
 * constructor, and per-channel data arrives through the ChannelHandlerContext of each call.
 */
@ChannelHandler.Sharable
public class MqttClientChannelHandler extends DefaultSimpleChannelHandler<MqttMessage> {
    private final MqttConnectOptions options;
    private final MqttClient mqttClient;

    public MqttClientChannelHandler(MqttConnectOptions options, MqttClient mqttClient) {
        this.options = options;
        this.mqttClient = mqttClient;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The MQTT handshake starts as soon as the TCP connection is up, using the options given
        // at construction.
        mqttClient.connect(ctx.channel(), options);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The retry interval is taken as seconds; for example, a retry interval of 5 runs
        // reconnect five seconds after this channel goes inactive, on its event loop.
        ctx.channel().eventLoop().schedule(mqttClient::reconnect, options.getRetryInterval(), TimeUnit.SECONDS);
        super.channelInactive(ctx);
    }

    @Override
    public void handleMessage(ChannelHandlerContext ctx, MqttMessage msg) {
        // A packet with no fixed header is dropped; otherwise its type picks the client call.
        // CONNACK and SUBACK are cast to the Netty subtypes the MQTT decoder builds for those
        // types. PINGRESP needs no reply, and types not listed, such as CONNECT or SUBSCRIBE, are
        // ignored.
        Optional.ofNullable(msg.fixedHeader()).ifPresent(fixedHeader -> {
            switch (fixedHeader.messageType()) {
                case CONNACK:
                    mqttClient.connack((MqttConnAckMessage) msg);
                    break;
                case PUBLISH:
                    mqttClient.publish(ctx.channel(), msg);
                    break;
                case PUBACK:
                    mqttClient.puback(ctx.channel(), msg);
                    break;
                case PUBREC:
                    mqttClient.pubrec(ctx.channel(), msg);
                    break;
                case PUBREL:
                    mqttClient.pubrel(ctx.channel(), msg);
                    break;
                case PUBCOMP:
                    mqttClient.pubcomp(ctx.channel(), msg);
                    break;
                case SUBACK:
                    mqttClient.suback(ctx.channel(), (MqttSubAckMessage) msg);
                    break;
                case UNSUBACK:
                    mqttClient.unsubBack(ctx.channel(), msg);
                    break;
                case PINGRESP:
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Writer idle means nothing was written for the configured period, so a PINGREQ keeps the
        // broker's keep-alive satisfied. Reader-idle and all-idle states are consumed without
        // action, while non-idle events go on to the parent handler.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.WRITER_IDLE) {
                mqttClient.pingreq(ctx.channel());
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any pipeline exception closes the channel, so channelInactive schedules the one reconnect.
        ctx.close();
        // After the close is requested, the cause is handed to the client so it can be reported.
        mqttClient.exceptionCaught(cause);
    }
}
