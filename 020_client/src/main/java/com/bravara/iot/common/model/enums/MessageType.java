package com.bravara.iot.common.model.enums;

/**
 * The protocol byte that opens each frame of the custom TCP protocol.
 */
public enum MessageType {
    LOGIN((byte) 1),
    LOGIN_RESPONSE((byte) 2),
    HEART((byte) 3),
    SYSTEM((byte) 4),
    MESSAGE_RESPONSE((byte) 5);

    private final byte value;

    MessageType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
