/*
 * Declares Spring Cloud Stream channels in three pairs, for route, log and tcc messages. Each pair
 * has a subscribable input for receiving and an output channel for publishing.
 */
package com.bravara.cloud.core.stream;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * 消息流定义接口
 *
 */
public interface MessageStreamProcessor {

    String RECEIVE_ROUTE = "receiveRoute";
    String PUBLISH_ROUTE = "publishRoute";
    String RECEIVE_LOG = "receiveLog";
    String PUBLISH_LOG = "publishLog";
    String RECEIVE_TCC = "receiveTcc";
    String PUBLISH_TCC = "publishTcc";

    /**
     * 路由消息（订阅接收）
     *
     * @return Channel
     */
    @Input(RECEIVE_ROUTE)
    SubscribableChannel receiveRoute();

    /**
     * 路由消息（发布消息）
     *
     * @return Channel
     */
    @Output(PUBLISH_ROUTE)
    MessageChannel publishRoute();

    /**
     * 日志消息（订阅接收）
     *
     * @return Channel
     */
    @Input(RECEIVE_LOG)
    SubscribableChannel receiveLog();

    /**
     * 日志消息（发布消息）
     *
     * @return Channel
     */
    @Output(PUBLISH_LOG)
    MessageChannel publishLog();

    /**
     * tcc消息（订阅接收）
     *
     * @return Channel
     */
    @Input(RECEIVE_TCC)
    SubscribableChannel receiveTcc();

    /**
     * tcc消息（发布消息）
     *
     * @return Channel
     */
    @Output(PUBLISH_TCC)
    MessageChannel publishTcc();
}
