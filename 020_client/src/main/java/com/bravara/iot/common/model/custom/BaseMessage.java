package com.bravara.iot.common.model.custom;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A frame of the custom TCP protocol. A frame with no body (e.g. the login response) is a plain
 * BaseMessage.
 */
@Getter
@Accessors(fluent = true)
public class BaseMessage {
    private final byte protocol;

    public BaseMessage(byte protocol) {
        this.protocol = protocol;
    }
}
