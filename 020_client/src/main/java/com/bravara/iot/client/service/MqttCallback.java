package com.bravara.iot.client.service;

import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;

/**
 * Adapts the generic response callback to MQTT: a received message reaches messageArrived as topic
 * and payload text, and a failure reaches exceptionCaught.
 */
public abstract class MqttCallback implements ResponseCallback<SendMessage> {
    protected abstract void messageArrived(String topic, String payload);

    protected abstract void exceptionCaught(Throwable cause);

    @Override
    public void onResponse(SendMessage message) {
        // new String(byte[]) decodes the payload with the platform default charset.
        messageArrived(message.topic(), new String(message.payload()));
    }

    @Override
    public void onFailure(Throwable e) {
        exceptionCaught(e);
    }
}
