/*
 * Declares the Spring Cloud Stream channels the gateway listens and replies on. The constants are
 * the binding names used in MessageStreamListener's @StreamListener and @SendTo annotations, so
 * renaming one means changing those annotations and any binding properties keyed by that name.
 * Route events arrive on ROUTE_INPUT and their acknowledgements leave on ROUTE_ACK_OUTPUT, while
 * group, hystrix and strategy events only come in.
 */
package com.bravara.cloud.gateway.listener;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * API事件消息绑定
 *
 * @Output 生产者 发送消息
 * @Input 消费者 接收消息
 */
public interface ApiMessageStreamBinder {
    String ROUTE_OUTPUT = "apiRouteStreamOutput";
    String ROUTE_INPUT = "apiRouteStreamInput";
    String ROUTE_ACK_OUTPUT = "apiRouteAckStreamOutput";
    String GROUP_INPUT = "apiGroupStreamInput";
    String HYSTRIX_INPUT = "apiHystrixStreamInput";
    String STRATEGY_INPUT = "apiStrategyStreamInput";

    /**
     * 路由事件发布
     */
    @Output(ApiMessageStreamBinder.ROUTE_OUTPUT)
    MessageChannel apiRouteStreamOutput();

    /**
     * 路由事件接收
     */
    @Input(ApiMessageStreamBinder.ROUTE_INPUT)
    SubscribableChannel apiRouteStreamInput();

    /**
     * 返回接收路由事件的ACK确认
     */
    @Output(ApiMessageStreamBinder.ROUTE_ACK_OUTPUT)
    MessageChannel apiRouteAckStreamOutput();

    /**
     * 接口分组事件接收
     */
    @Input(ApiMessageStreamBinder.GROUP_INPUT)
    SubscribableChannel apiGroupStreamInput();

    /**
     * 接口熔断配置事件接收
     */
    @Input(ApiMessageStreamBinder.HYSTRIX_INPUT)
    SubscribableChannel apiHystrixStreamInput();

    /**
     * 流量控制策略事件接收
     */
    @Input(ApiMessageStreamBinder.STRATEGY_INPUT)
    SubscribableChannel apiStrategyStreamInput();
}
