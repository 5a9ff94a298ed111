package com.bravara.iot.common.model.mqtt;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A received PUBLISH, copied out of its buffer, which is released once the handler returns.
 */
@Getter
@Accessors(fluent = true)
public class SendMessage {
    private final String topic;
    private final byte[] payload;

    private SendMessage(String topic, byte[] payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public static SendMessage newInstance(MqttPublishMessage message) {
        return new SendMessage(message.variableHeader().topicName(), ByteBufUtil.getBytes(message.payload()));
    }
}
