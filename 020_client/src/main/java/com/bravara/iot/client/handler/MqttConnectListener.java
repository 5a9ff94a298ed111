package com.bravara.iot.client.handler;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.TimeUnit;

/**
 * Watches the outcome of a connect attempt: when it fails, the client's reconnect is scheduled on
 * the channel's event loop after the retry interval, in seconds, from the options; a successful
 * connect is left to the channel handler.
 */
public class MqttConnectListener implements ChannelFutureListener {
    private final MqttConnectOptions options;
    private final MqttClient mqttClient;

    public MqttConnectListener(MqttConnectOptions options, MqttClient mqttClient) {
        this.options = options;
        this.mqttClient = mqttClient;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        if (!future.isSuccess()) {
            future.channel().eventLoop().schedule(mqttClient::reconnect, options.getRetryInterval(), TimeUnit.SECONDS);
        }
    }
}
