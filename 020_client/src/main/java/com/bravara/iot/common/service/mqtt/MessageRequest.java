/*
 * Static helpers that build MQTT 3.1.1 control packets, then write and flush them on the given
 * channel; none waits for the broker's reply. Publishes with QoS 1 or 2 take their packet id from
 * the shared idGenerator. Subscribe and unsubscribe take their packet id from the caller.
 */
package com.bravara.iot.common.service.mqtt;

import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttSubscribePayload;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MQTT 3.1.1 packets that the client sends on its own.
 */
public class MessageRequest {
    /**
     * One counter for every channel in the process, so ids keep rising across connections rather
     * than restarting per channel.
     */
    public static final IdGenerator idGenerator = new IdGenerator();

    public static void connect(Channel channel, MqttConnectOptions options) {
        // A null password is sent as no password, and keepAlive is the option's value in seconds.
        channel.writeAndFlush(MqttMessageBuilders.connect()
                .protocolVersion(MqttVersion.MQTT_3_1_1)
                .clientId(options.getClientId())
                .username(options.getUsername())
                .password(options.getPassword() == null ? null : options.getPassword().getBytes(StandardCharsets.UTF_8))
                .cleanSession(options.isCleanSession())
                .keepAlive(options.getKeepAliveInterval())
                .build());
    }

    /**
     * QoS 1 and 2 take a new packet id; QoS 0 goes without one.
     */
    public static void publish(Channel channel, String topic, String message, boolean retained, int qos) {
        // MqttQoS.valueOf throws an IllegalArgumentException for any qos other than 0, 1 or 2.
        MqttQoS mqttQoS = MqttQoS.valueOf(qos);
        channel.writeAndFlush(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(retained)
                .qos(mqttQoS)
                .messageId(mqttQoS == MqttQoS.AT_MOST_ONCE ? 0 : idGenerator.nextId())
                .payload(Unpooled.copiedBuffer(message, StandardCharsets.UTF_8))
                .build());
    }

    public static void subscribe(Channel channel, List<MqttTopicSubscription> subscriptions, int msgId) {
        channel.writeAndFlush(new MqttSubscribeMessage(
                new MqttFixedHeader(MqttMessageType.SUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(msgId), new MqttSubscribePayload(subscriptions)));
    }

    public static void unsubscribe(Channel channel, List<String> topics, int msgId) {
        channel.writeAndFlush(new MqttUnsubscribeMessage(
                new MqttFixedHeader(MqttMessageType.UNSUBSCRIBE, false, MqttQoS.AT_LEAST_ONCE, false, 0),
                MqttMessageIdVariableHeader.from(msgId), new MqttUnsubscribePayload(topics)));
    }

    public static void pingreq(Channel channel) {
        channel.writeAndFlush(MqttMessage.PINGREQ);
    }

    public static void disconnect(Channel channel) {
        channel.writeAndFlush(MqttMessage.DISCONNECT);
    }

    /**
     * Packet ids 1..65535 in turn; 0 is not a valid packet id.
     */
    public static class IdGenerator {
        private final AtomicInteger id = new AtomicInteger();

        public int nextId() {
            // Starting from 0, this yields 1, 2, and so on; after 65535 it yields 1 again, so 0
            // never appears. updateAndGet retries under contention, so two threads never receive
            // the same id from one step.
            return id.updateAndGet(last -> last >= 0xFFFF ? 1 : last + 1);
        }
    }
}
