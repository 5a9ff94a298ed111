/*
 * Immutable message-and-level pair; instances come only from the static factory, which fixes the
 * level at 1.
 */
package com.bravara.cloud.core.aspectj;

/**
 * 日志内容与级别(1 INFO), 替代 @Log 注解的内容
 */
public class LogMessageObject {
    private final String content;
    private final Integer level;

    /**
     * Private so callers cannot choose any other level value.
     */
    private LogMessageObject(String content, Integer level) {
        this.content = content;
        this.level = level;
    }

    public static LogMessageObject Info(String content) {
        return new LogMessageObject(content, 1);
    }

    public String getContent() {
        return content;
    }

    public Integer getLevel() {
        return level;
    }
}
