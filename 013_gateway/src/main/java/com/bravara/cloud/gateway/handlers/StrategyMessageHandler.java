/*
 * Stores a received flow-control strategy and then refreshes ApiLocator. It is registered under
 * REFRESH_STRATEGY and is only active with the mysql profile.
 */
package com.bravara.cloud.gateway.handlers;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.gateway.filters.ApiLocator;
import com.bravara.cloud.gateway.service.StrategyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("mysql")
public class StrategyMessageHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(StrategyMessageHandler.class);
    private final ApiLocator apiLocator;
    private final StrategyService strategyService;

    public StrategyMessageHandler(ApiLocator apiLocator, StrategyService strategyService) {
        super(Type.REFRESH_STRATEGY);
        this.apiLocator = apiLocator;
        this.strategyService = strategyService;
    }

    public void handle(Object message) {
        // A message that is not a BaseStrategy, including null, is ignored without logging.
        if (message instanceof BaseStrategy) {
            log.debug(">>>>>> Receive strategy refresh event");
            strategyService.save((BaseStrategy) message);
            // This runs after save, so the refresh happens only once the new strategy is stored.
            apiLocator.refresh();
        }
    }
}
