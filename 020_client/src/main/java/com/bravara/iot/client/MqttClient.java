/*
 * Wraps a Netty MQTT connection for publishing and subscribing: connect builds a fresh bootstrap
 * with this client attached, starts it to obtain the channel, then subscribes any configured
 * topics. Publish, subscribe and unsubscribe all write through that stored channel, so connect
 * must run first. Reconnect closes the current bootstrap and connects again while the shared retry
 * counter allows it.
 */
package com.bravara.iot.client;

import com.bravara.iot.client.bootstrap.MqttClientBootstrap;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttMessageService;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.ResponseCallback;
import com.bravara.iot.common.service.mqtt.MessageRequest;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;

@Slf4j
public class MqttClient extends MqttMessageService {
    private final NettyProperties config;
    /**
     * Remaining reconnect attempts; starts at the configured maximum.
     */
    private final AtomicInteger retryLatch;
    private String[] topic;
    private int mqttQoS = 0;

    private MqttClientBootstrap bootstrap;

    /**
     * Null until connect returns.
     */
    private Channel channel;

    public MqttClient(NettyProperties config) {
        this.config = config;
        this.retryLatch = new AtomicInteger(config.getMqtt().getRetryMaxAttempts());
    }

    public MqttClient callback(ResponseCallback<SendMessage> callback) {
        this.setCallback(callback);
        return this;
    }

    public void connect() {
        this.bootstrap = new MqttClientBootstrap(config).addClient(this);
        this.channel = bootstrap.start();
        // Restored after start returns, so a later drop gets the full retry budget again.
        retryLatch.set(config.getMqtt().getRetryMaxAttempts());
        // 有订阅主题，开始订阅
        if (ArrayUtils.isNotEmpty(topic)) {
            // Every topic gets the same QoS, e.g. topics a and b at QoS 1 go out as two
            // subscriptions in one request.
            subscribe(Arrays.stream(topic).map(topic -> new SubscribeMessage().mqttQoS(mqttQoS).topicName(topic))
                    .collect(Collectors.toList()).toArray(new SubscribeMessage[topic.length]));
        }
    }

    public void reconnect() {
        this.destroy();
        // The old value is tested, so with a maximum of 3, attempts run at 3, 2 and 1; at 0 only
        // destroy runs and the counter keeps falling.
        if (retryLatch.getAndDecrement() > 0) {
            log.warn("Trying to reconnect");
            this.connect();
        }
    }

    public void publish(String topic, String message) {
        this.publish(topic, message, false, 0);
    }

    public void publish(String topic, String message, int qos) {
        this.publish(topic, message, false, qos);
    }

    public void publish(String topic, String message, boolean retained) {
        this.publish(topic, message, retained, 0);
    }

    public void publish(String topic, String message, boolean retained, int qos) {
        MessageRequest.publish(channel, topic, message, retained, qos);
    }

    public void subscribe(SubscribeMessage... messages) {
        // MqttQoS.valueOf throws IllegalArgumentException for levels outside 0, 1 and 2; each
        // request takes a new packet id.
        MessageRequest.subscribe(channel, Stream.of(messages)
                .map(message -> new MqttTopicSubscription(message.topicName(), MqttQoS.valueOf(message.mqttQoS())))
                .collect(Collectors.toList()), MessageRequest.idGenerator.nextId());
    }

    public void unsubscribe(String... topic) {
        MessageRequest.unsubscribe(channel, Arrays.asList(topic), MessageRequest.idGenerator.nextId());
    }

    public void destroy() {
        // Before the first connect there is no bootstrap, so this does nothing.
        if (bootstrap != null) {
            this.bootstrap.close();
        }
    }

    public MqttClient topic(String[] topic) {
        this.topic = topic;
        return this;
    }

    public MqttClient mqttQoS(int mqttQoS) {
        this.mqttQoS = mqttQoS;
        return this;
    }
}
