/*
 * Handles REFRESH_API messages by passing each one, cast to ApiEventMessage, to IApiRoute.refresh;
 * a message of any other class fails the cast with a ClassCastException.
 */
package com.bravara.cloud.gateway.handlers;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.service.api.IApiRoute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApiMessageHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(ApiMessageHandler.class);
    private final IApiRoute apiRouteService;

    public ApiMessageHandler(IApiRoute apiRouteService) {
        // This is the type under which MessageStreamListener dispatches route events and the RESET
        // messages that follow group, strategy and hystrix changes.
        super(Type.REFRESH_API);
        this.apiRouteService = apiRouteService;
    }

    public void handle(Object message) {
        apiRouteService.refresh((ApiEventMessage) message);
    }
}
