/*
 * Publishes a SimpleMessage as JSON over the application's MQTT client. The shorter overloads fill
 * in to = null, qos = 0 and link = null, and each ends in the six-argument publish.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.domain.enums.MsgType;
import com.bravara.cloud.dto.message.SimpleMessage;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.config.DynamicPropertyFactory;

import org.springframework.util.StringUtils;

/**
 * 消息发送辅助工具
 */
public class MessageHelper {

    /**
     * The topic is the type's topic for the app name, then "/" and the
     * security.oauth2.client.client-id property.
     */
    private static String appTopic(MsgType type) {
        return type.topic(ApplicationComponents.appName())
                .concat("/").concat(DynamicPropertyFactory.getInstance()
                        .getStringProperty("security.oauth2.client".concat(".client-id"), null).get());
    }

    public static void publish(MsgType type, String subject, String message) {
        publish(type, subject, null, message);
    }

    public static void publish(MsgType type, String subject, String to, String message) {
        publish(type, subject, to, message, 0);
    }

    public static void publish(MsgType type, String subject, String to, String message, Integer qos) {
        publish(type, subject, to, message, null, qos);
    }

    public static void publish(MsgType type, String subject, String to, String message, String link, Integer qos) {
        String topic = appTopic(type);
        // A non-blank recipient adds one more level: base/clientA with to "u1" gives
        // base/clientA/u1.
        if (StringUtils.hasText(to)) topic += ("/".concat(to));
        ApplicationComponents.getMqttClient().publish(topic, JSON.obj2json(new SimpleMessage()
                .subject(subject).content(message).link(link)), qos);
    }
}
