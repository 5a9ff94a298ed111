/*
 * Spring application event carrying an ApiEventMessage of type reset, update or remove; the
 * private constructor leaves the three factories as the only way to build one.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.message.ApiEventMessage;

import org.springframework.context.ApplicationEvent;

/**
 * API 刷新事件
 */
public class ApiRefreshEvent extends ApplicationEvent {
    private static final long serialVersionUID = 3119323625686990183L;
    /**
     * 实现:getSource()方法获取该事件相关的对象
     */
    private ApiEventMessage message;

    /**
     * The message is both the event source and a typed field, so getMessage needs no cast from
     * getSource.
     */
    private ApiRefreshEvent(ApiEventMessage message) {
        super(message);
        this.message = message;
    }

    public static ApiRefreshEvent resetEvent() {
        return new ApiRefreshEvent(new ApiEventMessage().setType(ApiEventMessage.Type.RESET));
    }

    public static ApiRefreshEvent updateEvent(BaseApi api) {
        return new ApiRefreshEvent(new ApiEventMessage().setApi(api).setType(ApiEventMessage.Type.UPDATE));
    }

    public static ApiRefreshEvent removeEvent(BaseApi api) {
        return new ApiRefreshEvent(new ApiEventMessage().setApi(api).setType(ApiEventMessage.Type.REMOVE));
    }

    public ApiEventMessage getMessage() {
        return message;
    }
}
