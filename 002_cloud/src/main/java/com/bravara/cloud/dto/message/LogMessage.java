/*
 * Message body for a system operation log: module, operator, source class, client ip, browser,
 * platform, content and level, sent as JSON through toMessage.
 */
package com.bravara.cloud.dto.message;

import com.bravara.cloud.kit.json.JSON;

import java.io.Serializable;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 系统操作日志消息, level: 1 INFO, 2 DEBUG
 */
@Data
@Accessors(chain = true)
public class LogMessage implements Serializable {
    private static final long serialVersionUID = 6573093563402546338L;

    private String module;                  // 模块
    private String user;                    // 操作人
    private String source;                  // 来源类
    private String ip;
    private String browser;
    private String platform;
    private String content;                 // 内容
    /**
     * Integer, so it is null until set.
     */
    private Integer level;                  // 级别

    /**
     * Builds a Spring Message whose payload is this object as JSON, with no extra headers.
     */
    public Message<String> toMessage() {
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }
}
