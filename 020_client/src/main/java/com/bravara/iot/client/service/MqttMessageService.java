/*
 * Implements the client side of the MQTT packet exchange. Outgoing CONNECT, PINGREQ and DISCONNECT
 * packets are built by MessageRequest, and replies to incoming packets (PUBACK, PUBREC, PUBREL,
 * PUBCOMP) are sent through MessageResponse. Incoming publishes and exceptions go to an optional
 * callback set through setCallback. Acknowledgements of the client's own publishes and
 * subscriptions are accepted without action.
 */
package com.bravara.iot.client.service;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;
import com.bravara.iot.common.service.mqtt.MessageRequest;
import com.bravara.iot.common.service.mqtt.MessageResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageService implements IMqttMessage {
    private static final Logger log = LoggerFactory.getLogger(MqttMessageService.class);
    /**
     * Null until setCallback is called; every use checks for null, so publishes and errors that
     * arrive before then are not delivered to anyone.
     */
    private ResponseCallback<SendMessage> callback;

    @Override
    public void connect(Channel channel, MqttConnectOptions options) {
        MessageRequest.connect(channel, options);
    }

    @Override
    public void connack(MqttConnAckMessage msg) {
        MqttConnAckVariableHeader mqttConnAckVariableHeader = msg.variableHeader();
        // Only logs the refusal reason: the connection is not closed or retried from here,
        // CONNECTION_ACCEPTED does nothing, and return codes without a case pass through silently.
        switch (mqttConnAckVariableHeader.connectReturnCode()) {
            case CONNECTION_ACCEPTED:
                break;
            case CONNECTION_REFUSED_UNACCEPTABLE_PROTOCOL_VERSION:
                log.error("mqtt版本不可用");
                break;
            case CONNECTION_REFUSED_IDENTIFIER_REJECTED:
                log.error("clientId身份验证失败");
                break;
            case CONNECTION_REFUSED_SERVER_UNAVAILABLE:
                log.error("服务不可用");
                break;
            case CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD:
                log.error("用户名密码错误");
                break;
            case CONNECTION_REFUSED_NOT_AUTHORIZED:
                log.error("未授权连接");
                break;
        }
    }

    @Override
    public void publish(Channel channel, MqttMessage msg) {
        MqttFixedHeader fixedHeader = msg.fixedHeader();
        MqttPublishMessage message = (MqttPublishMessage) msg;
        MqttPublishVariableHeader variableHeader = message.variableHeader();

        // The callback runs before any acknowledgement is sent; if it throws, the acknowledgement
        // below is not written.
        if (callback != null)
            callback.onResponse(SendMessage.newInstance(message));

        // The QoS decides the reply. QoS 0 needs none, QoS 1 gets a PUBACK and QoS 2 a PUBREC,
        // both echoing the packet id with a fixed-header QoS of 0, as MQTT requires for these
        // packets; for example, a QoS 1 publish with packet id 7 is answered by PUBACK 7.
        switch (fixedHeader.qosLevel()) {
            case AT_MOST_ONCE:
                break;
            case AT_LEAST_ONCE:
                MessageResponse.puback(channel, MqttMessageType.PUBACK, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
            case EXACTLY_ONCE:
                MessageResponse.puback(channel, MqttMessageType.PUBREC, MqttQoS.AT_MOST_ONCE, variableHeader.packetId());
                break;
        }
    }

    @Override
    public void puback(Channel channel, MqttMessage msg) {
    }

    @Override
    public void pubrec(Channel channel, MqttMessage msg) {
        // Second step of a QoS 2 publish sent by this client: the broker's PUBREC is answered with
        // a PUBREL carrying the same message id.
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();
        MessageResponse.pubrel(channel, variableHeader.messageId());
    }

    @Override
    public void pubrel(Channel channel, MqttMessage msg) {
        // Last step of a QoS 2 publish received by this client: the broker's PUBREL is answered
        // with a PUBCOMP for the same id. The message already went to the callback on PUBLISH, so
        // it is not delivered again here.
        MqttMessageIdVariableHeader variableHeader = (MqttMessageIdVariableHeader) msg.variableHeader();
        MessageResponse.pubcomp(channel, variableHeader.messageId());
    }

    @Override
    public void pubcomp(Channel channel, MqttMessage msg) {
    }

    @Override
    public void suback(Channel channel, MqttSubAckMessage msg) {
    }

    @Override
    public void unsubBack(Channel channel, MqttMessage msg) {
    }

    @Override
    public void pingreq(Channel channel) {
        MessageRequest.pingreq(channel);
    }

    @Override
    public void disconnect(Channel channel) {
        MessageRequest.disconnect(channel);
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        // The stack trace goes to standard error whether or not a callback is set.
        cause.printStackTrace();
        if (callback != null)
            callback.onFailure(cause);
    }

    public void setCallback(ResponseCallback<SendMessage> callback) {
        this.callback = callback;
    }
}
