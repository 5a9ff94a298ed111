package com.bravara.iot.common.service.mqtt;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * MQTT 3.1.1 acknowledgements, each carrying the packet id it answers.
 */
public class MessageResponse {
    /**
     * PUBACK or PUBREC, as the type says. MQTT 3.1.1 reserves their fixed-header flags as 0, so
     * the header carries QoS 0 whatever qos is passed.
     */
    public static void puback(Channel channel, MqttMessageType type, MqttQoS qos, int packetId) {
        write(channel, type, MqttQoS.AT_MOST_ONCE, packetId);
    }

    /**
     * PUBREL carries the fixed-header flags 0010, i.e. QoS 1.
     */
    public static void pubrel(Channel channel, int packetId) {
        write(channel, MqttMessageType.PUBREL, MqttQoS.AT_LEAST_ONCE, packetId);
    }

    public static void pubcomp(Channel channel, int packetId) {
        write(channel, MqttMessageType.PUBCOMP, MqttQoS.AT_MOST_ONCE, packetId);
    }

    private static void write(Channel channel, MqttMessageType type, MqttQoS qos, int packetId) {
        channel.writeAndFlush(new MqttMessage(new MqttFixedHeader(type, false, qos, false, 2),
                MqttMessageIdVariableHeader.from(packetId)));
    }
}
