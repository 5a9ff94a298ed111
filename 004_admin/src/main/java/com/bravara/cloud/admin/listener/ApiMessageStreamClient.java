/*
 * Declares the Spring Cloud Stream channels the admin side uses for API changes. Four outputs
 * publish route, group, circuit-breaker and load-strategy updates, and one input receives route
 * acknowledgements. ApiMessageStreamListener enables this binding and consumes the acknowledgement
 * input.
 */
package com.bravara.cloud.admin.listener;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * Desc：Api消息通道
 */
public interface ApiMessageStreamClient {
    /**
     * These strings are the binding names used in the annotations below, so the stream
     * configuration must use the same names; changing one rebinds its channel.
     */
    String ROUTE_OUTPUT = "apiRouteStreamOutput";
    String ROUTE_ACK_INPUT = "apiRouteAckStreamInput";
    String GROUP_OUTPUT = "apiGroupStreamOutput";
    String HYSTRIX_OUTPUT = "apiHystrixStreamOutput";
    String STRATEGY_OUTPUT = "apiStrategyStreamOutput";

    /**
     * 接口定义输出，用于通知各节点刷新接口状态
     *
     * @return
     */
    @Output(ApiMessageStreamClient.ROUTE_OUTPUT)
    MessageChannel apiRouteStreamOutput();

    /**
     * 路由节点更新状态回执
     *
     * @return
     */
    @Input(ApiMessageStreamClient.ROUTE_ACK_INPUT)
    SubscribableChannel apiRouteAckStreamInput();

    /**
     * 接口集分组输出
     *
     * @return
     */
    @Output(ApiMessageStreamClient.GROUP_OUTPUT)
    MessageChannel apiGroupStreamOutput();

    /**
     * 接口断路器输出
     *
     * @return
     */
    @Output(ApiMessageStreamClient.HYSTRIX_OUTPUT)
    MessageChannel apiHystrixStreamOutput();

    /**
     * 接口负载组输出
     *
     * @return
     */
    @Output(ApiMessageStreamClient.STRATEGY_OUTPUT)
    MessageChannel apiStrategyStreamOutput();
}
