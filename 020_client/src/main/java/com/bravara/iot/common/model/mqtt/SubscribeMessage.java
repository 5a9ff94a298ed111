package com.bravara.iot.common.model.mqtt;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One topic filter to subscribe, with its QoS (0, 1 or 2).
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class SubscribeMessage {
    private String topicName;
    private int mqttQoS;
}
