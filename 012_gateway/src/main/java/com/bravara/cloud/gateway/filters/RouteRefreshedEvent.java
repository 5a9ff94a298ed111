/*
 * Wraps a RouteEventMessage in a Spring application event. The constructor is private, so
 * instances come only from three factories, one per message type. RESET carries no api, while
 * UPDATE and REMOVE carry the given ApiDTO. The same message is both the event source and what
 * getMessage returns.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.dto.gateway.ApiDTO;
import com.bravara.cloud.dto.message.RouteEventMessage;

import org.springframework.context.ApplicationEvent;

public class RouteRefreshedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 3119323625686990183L;
    private RouteEventMessage message;

    private RouteRefreshedEvent(RouteEventMessage message) {
        super(message);
        this.message = message;
    }

    public static RouteRefreshedEvent resetEvent() {
        return new RouteRefreshedEvent(RouteEventMessage.builder().type(RouteEventMessage.Type.RESET).build());
    }

    public static RouteRefreshedEvent updateEvent(ApiDTO api) {
        return new RouteRefreshedEvent(RouteEventMessage.builder().api(api).type(RouteEventMessage.Type.UPDATE).build());
    }

    public static RouteRefreshedEvent removeEvent(ApiDTO api) {
        return new RouteRefreshedEvent(RouteEventMessage.builder().api(api).type(RouteEventMessage.Type.REMOVE).build());
    }

    public RouteEventMessage getMessage() {
        return message;
    }
}
