/*
 * Turns incoming API event messages into ApiRefreshEvent objects and publishes them through
 * Spring's ApplicationEventPublisher, so in-process listeners can update, remove or reset routes.
 * The bean is also exposed as a remote IApiRoute through @RpcService; refresh is the entry point,
 * and @Tx names cancel as its rollback method.
 */
package com.bravara.cloud.gateway.service;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.filters.ApiRefreshEvent;
import com.bravara.cloud.rpc.config.annotation.RpcService;
import com.bravara.cloud.rpc.transaction.annotation.Tx;
import com.bravara.cloud.service.api.IApiRoute;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * 描述: API路由/刷新
 */
@RpcService
@Service
public class ApiRouteService implements IApiRoute {
    private static final Logger log = LoggerFactory.getLogger(ApiRouteService.class);
    private final ApplicationEventPublisher publisher;

    @Autowired
    public ApiRouteService(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    @Tx(cancelMethod = "cancel")
    public void refresh(ApiEventMessage apiMessage) {
        ApiRefreshEvent refreshEvent = null;
        // The api is read for every message type but dereferenced only in UPDATE and REMOVE, so a
        // RESET message needs no api.
        BaseApi api = apiMessage.getApi();
        switch (apiMessage.getType()) {
            case UPDATE:
                log.debug(">>>>>> Receive update api event with path: {}", api.getPath());
                refreshEvent = ApiRefreshEvent.updateEvent(api);
                break;
            case REMOVE:
                log.debug(">>>>>> Receive remove api event with path: {}", api.getPath());
                refreshEvent = ApiRefreshEvent.removeEvent(api);
                break;
            case RESET:
                log.debug(">>>>>> Receive reset api event");
                refreshEvent = ApiRefreshEvent.resetEvent();
                break;
        }
        publisher.publishEvent(refreshEvent);
    }

    public void cancel(ApiEventMessage apiMessage) {
        log.debug(">>>>>> Receive rollback {} api event", apiMessage.getType());
    }
}
