/*
 * Gathers every bean marked @MqttListener along with its topic filters. It then builds one
 * MqttClient subscribed to the union of those filters, with duplicates removed. Each received
 * message goes to the listeners whose filters match its topic, while a failure goes to every
 * listener. The listener beans are fetched, and so created, while mqttClient is being built,
 * before it connects.
 */
package com.bravara.iot.client.config.annotation;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttCallback;
import com.bravara.iot.common.model.mqtt.SendMessage;
import com.bravara.iot.common.service.ResponseCallback;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The MqttClient bean, set up from the settings under "netty" (broker at netty.mqtt.*) when
 * netty.mqtt.host is set. It subscribes the topics of every @MqttListener bean, hands each message
 * to the listeners whose filters match its topic, and is destroyed with the context.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties
@ConditionalOnProperty(prefix = "netty.mqtt", name = "host")
public class MqttClientAutoConfiguration {
    @Bean
    @ConfigurationProperties(prefix = "netty")
    public NettyProperties nettyProperties() {
        return new NettyProperties();
    }

    @Bean(destroyMethod = "destroy")
    public MqttClient mqttClient(NettyProperties properties, ListableBeanFactory beanFactory) {
        // LinkedHashMap keeps the order in which the bean factory returned the listeners, so they
        // are called in that order for each message.
        Map<MqttCallback, String[]> listeners = new LinkedHashMap<>();
        // Every @MqttListener bean must be an MqttCallback; any other type fails this cast with a
        // ClassCastException when the bean is built.
        beanFactory.getBeansWithAnnotation(MqttListener.class).forEach((name, bean) -> listeners.put(
                (MqttCallback) bean, beanFactory.findAnnotationOnBean(name, MqttListener.class).topic()));

        MqttClient client = new MqttClient(properties)
                .topic(listeners.values().stream().flatMap(Arrays::stream).distinct().toArray(String[]::new))
                .callback(new ResponseCallback<SendMessage>() {
                    @Override
                    public void onResponse(SendMessage message) {
                        listeners.forEach((listener, filters) -> {
                            // A message that matches several filters of one listener reaches it
                            // once, since anyMatch stops at the first match.
                            if (Arrays.stream(filters).anyMatch(filter -> matches(filter, message.topic())))
                                listener.onResponse(message);
                        });
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        listeners.keySet().forEach(listener -> listener.onFailure(e));
                    }
                });
        client.connect();
        return client;
    }

    /**
     * MQTT topic filter match: "+" is one level, a trailing "#" is this level and all below.
     */
    private static boolean matches(String filter, String topic) {
        // A limit of -1 keeps trailing empty levels, so "a/" splits into ["a", ""] and does not
        // match the filter "a".
        String[] filters = filter.split("/", -1), levels = topic.split("/", -1);
        for (int i = 0; i < filters.length; i++) {
            // "#" matches its own level and everything below it, including no further level.
            // Example: filter a/# against topic a gives [a, #] and [a]; i=0 matches, and at i=1
            // "#" returns true.
            if ("#".equals(filters[i])) return true;
            // Fails when the topic has fewer levels than the filter, or when a literal level
            // differs; "+" accepts any single level, including an empty one.
            if (i >= levels.length || !("+".equals(filters[i]) || filters[i].equals(levels[i]))) return false;
        }
        // Without "#", the level counts must be equal: a/+ matches a/b but not a/b/c.
        return filters.length == levels.length;
    }
}
