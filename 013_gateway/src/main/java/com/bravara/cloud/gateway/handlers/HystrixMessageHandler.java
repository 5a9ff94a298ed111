/*
 * Stores a received circuit-breaker setting and then refreshes ApiLocator. It is registered under
 * REFRESH_HYSTRIX and is only active with the mysql profile.
 */
package com.bravara.cloud.gateway.handlers;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.gateway.filters.ApiLocator;
import com.bravara.cloud.gateway.service.HystrixService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("mysql")
public class HystrixMessageHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(HystrixMessageHandler.class);
    private final ApiLocator apiLocator;
    private final HystrixService hystrixService;

    public HystrixMessageHandler(ApiLocator apiLocator, HystrixService hystrixService) {
        super(Type.REFRESH_HYSTRIX);
        this.apiLocator = apiLocator;
        this.hystrixService = hystrixService;
    }

    public void handle(Object message) {
        // A message that is not a BaseHystrix, including null, is ignored without logging.
        if (message instanceof BaseHystrix) {
            log.debug(">>>>>> Receive hystrix refresh event");
            hystrixService.save((BaseHystrix) message);
            // This runs after save, so the refresh happens only once the new setting is stored.
            apiLocator.refresh();
        }
    }
}
