/*
 * Text frame with the MESSAGE_RESPONSE protocol byte; the TCP codec writes and reads content as
 * the UTF-8 body.
 */
package com.bravara.iot.common.model.custom;

import com.bravara.iot.common.model.enums.MessageType;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public class Message extends BaseMessage {
    private final String content;

    public Message(String content) {
        super(MessageType.MESSAGE_RESPONSE.getValue());
        this.content = content;
    }
}
