/*
 * Holds the request header names and values shared by the web layer, plus two static accessors
 * that fetch the EventManager and MessageStreamProcessor beans from ApplicationContextHold's
 * instance, so code without injection can reach them.
 */
package com.bravara.cloud.core.web;

import com.bravara.cloud.core.event.EventManager;
import com.bravara.cloud.core.stream.MessageStreamProcessor;
import com.bravara.cloud.core.context.ApplicationContextHold;

/**
 * 应用组件
 */
public class ApplicationComponents {
    /**
     * 环境Header
     */
    public static final String X_CA_STAGE = "X-Ca-Stage";
    /**
     * 调试Header
     */
    public static final String X_CA_DEBUG = "X-Ca-Debug";
    /**
     * 开启调试
     */
    public static final String X_CA_DEBUG_VALUE = "Debug";
    /**
     * 模拟数据
     */
    public static final String X_CA_DEBUG_MOCK = "Mock";

    /**
     * 获取事件管理器
     */
    public static EventManager getEventManager() {
        // Looked up on every call; nothing is cached in this class.
        return ApplicationContextHold.getInstance().getBean(EventManager.class);
    }

    /**
     * 获取消息跟踪处理器
     */
    public static MessageStreamProcessor getMessageStreamProcessor() {
        return ApplicationContextHold.getInstance().getBean(MessageStreamProcessor.class);
    }
}
