/*
 * Text frame with the SYSTEM protocol byte; the TCP codec writes and reads content as the UTF-8
 * body.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class SystemMessage extends BaseMessage {
    private final String content;

    public SystemMessage(String content) {
        super(MessageType.SYSTEM.getValue());
        this.content = content;
    }
}
