/*
 * Receives gateway messages from the bound stream channels and dispatches them through
 * HandlerContext to the handlers registered by type. Route events are handled once and echoed back
 * as an acknowledgement. Group, strategy and hystrix events are first handled by their own handler
 * and then followed by a RESET message under REFRESH_API, so the routes are rebuilt after each
 * such change.
 */
package com.bravara.cloud.gateway.listener;

import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.message.ApiLogStreamClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.handler.annotation.SendTo;

/**
 * API刷新事件消息监听
 */
@EnableBinding(value = {ApiMessageStreamBinder.class, ApiLogStreamClient.class})
public class MessageStreamListener {
    private static final Logger log = LoggerFactory.getLogger(MessageStreamListener.class);

    /**
     * 路由事件接收
     *
     * @param apiMessage 消息
     */
    @StreamListener(ApiMessageStreamBinder.ROUTE_INPUT)
    @SendTo(ApiMessageStreamBinder.ROUTE_ACK_OUTPUT)
    public ApiEventMessage apiRouteStreamInput(ApiEventMessage apiMessage) {
        // Any exception is logged and its message is put on the event. The sender still gets an
        // acknowledgement and can tell failure from success by the error field.
        try {
            HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_API, apiMessage);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            apiMessage.setError(e.getMessage());
        }
        return apiMessage;
    }

    /**
     * 接口分组事件接收
     *
     * @param apiMessage 消息
     */
    @StreamListener(ApiMessageStreamBinder.GROUP_INPUT)
    public void apiGroupStreamInput(ApiEventMessage apiMessage) {
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_API_GROUP, apiMessage);
        // The RESET type is set only after the group handler has returned, so that handler sees
        // the type the message arrived with.
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_API, apiMessage.setType(ApiEventMessage.Type.RESET));
    }

    /**
     * 流量控制策略事件接收
     *
     * @param strategyMessage 消息
     */
    @StreamListener(ApiMessageStreamBinder.STRATEGY_INPUT)
    public void apiStrategyStreamInput(BaseStrategy strategyMessage) {
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_STRATEGY, strategyMessage);
        // Unlike the route listener, this method catches no exception, so a failing strategy
        // handler leaves the method and the reset call is skipped.
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_API, new ApiEventMessage().setType(ApiEventMessage.Type.RESET));
    }

    /**
     * 接口熔断配置事件接收
     *
     * @param hystrixMessage 消息
     */
    @StreamListener(ApiMessageStreamBinder.HYSTRIX_INPUT)
    public void apiHystrixStreamInput(BaseHystrix hystrixMessage) {
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_HYSTRIX, hystrixMessage);
        // The reset carries a fresh message with no API, sent under the same type that route
        // events use.
        HandlerContext.getHandler().proceed(BaseHandler.Type.REFRESH_API, new ApiEventMessage().setType(ApiEventMessage.Type.RESET));
    }
}
