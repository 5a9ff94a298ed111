/*
 * Message body for an API publish event: an id, UPDATE, REMOVE or RESET, the API and any error
 * text.
 */
package com.bravara.cloud.dto.message;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.kit.json.JSON;

import java.io.Serializable;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * API 发布事件消息
 */
@Data
@Accessors(chain = true)
public class ApiEventMessage implements Serializable {
    private static final long serialVersionUID = -3360939462424713526L;

    private String id;
    private Type type;
    private BaseApi api;
    private String error;

    /**
     * Serializes the whole object, API included, to JSON as the payload of a Spring Message with
     * no extra headers.
     */
    public Message<String> toMessage() {
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }

    public enum Type {
        UPDATE, REMOVE, RESET
    }
}
