package com.bravara.iot.client.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MqttCallback bean that receives the messages of the given topic filters (MQTT wildcards
 * + and # allowed) through the auto-configured MqttClient.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MqttListener {
    String[] topic();
}
