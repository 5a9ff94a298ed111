package com.bravara.iot.common.model.enums;

/**
 * Terminal type sent in a login.
 */
public enum TermType {
    IOS((byte) 1);

    private final byte value;

    TermType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
