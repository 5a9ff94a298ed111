/*
 * Heartbeat frame: only the HEART protocol byte, with no body.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

public class HeartMessage extends BaseMessage {
    public HeartMessage() {
        super(MessageType.HEART.getValue());
    }
}
