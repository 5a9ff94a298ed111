package com.bravara.iot.client.service;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;

/**
 * MQTT协议: <br>
 * 1: CONNECT: 客户端请求连接服务端<br>
 * 2: CONNACK: 连接确认<br>
 * 3: PUBLISH: 发送消息<br>
 * 4: PUBACK: 发送消息确认(qos1)<br>
 * 5: PUBREC: 消息接收已接收(qos2)<br>
 * 6: PUBREL: 消息已释放(qos2)<br>
 * 7: PUBCOMP: 消息完成(qos2)<br>
 * 8: SUBSCRIBE: 客户端请求订阅主题<br>
 * 9: SUBACK: 订阅确认<br>
 * 10: UNSUBSCRIBE: 客户端取消订阅主题<br>
 * 11: UNSUBACK: 取消订阅确认<br>
 * 12: PINGREQ: 客户端请求连接存活<br>
 * 13: PINGRESP：客户端请求响应<br>
 * 14: DISCONNECT: 客户端主动断开TCP连接<br>
 */
public interface IMqttMessage {
    /**
     * Sends CONNECT on a channel that is already active, using the given options.
     */
    void connect(Channel channel, MqttConnectOptions options);

    void connack(MqttConnAckMessage msg);

    /**
     * Handles a PUBLISH received from the broker; msg is expected to be an MqttPublishMessage.
     */
    void publish(Channel channel, MqttMessage msg);

    void puback(Channel channel, MqttMessage msg);

    /**
     * PUBREC, PUBREL and PUBCOMP are the QoS 2 handshake steps that follow a PUBLISH.
     */
    void pubrec(Channel channel, MqttMessage msg);

    void pubrel(Channel channel, MqttMessage msg);

    void pubcomp(Channel channel, MqttMessage msg);

    void suback(Channel channel, MqttSubAckMessage msg);

    void unsubBack(Channel channel, MqttMessage msg);

    void pingreq(Channel channel);

    void disconnect(Channel channel);

    void exceptionCaught(Throwable cause);
}
