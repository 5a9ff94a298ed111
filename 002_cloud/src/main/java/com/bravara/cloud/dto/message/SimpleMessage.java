/*
 * Carries one serializable message (id, subject, author, content, link) whose timestamp defaults
 * to the current epoch milliseconds when the object is constructed.
 */
package com.bravara.cloud.dto.message;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Fluent accessors: subject() reads the field and subject(s) sets it and returns this.
 */
@Data
@Accessors(fluent = true)
public class SimpleMessage implements Serializable {
    private static final long serialVersionUID = 3364287003620254295L;

    /**
     * 唯一标识
     */
    private String id;
    /**
     * 标题
     */
    private String subject;
    /**
     * 发送人
     */
    private String author;
    /**
     * 内容
     */
    private String content;
    /**
     * 连接
     */
    private String link;
    /**
     * 时间戳
     */
    private long timestamp = System.currentTimeMillis();

}
