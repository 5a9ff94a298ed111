/*
 * Applies API group changes to the stored APIs and then asks the gateway to rebuild its routes; it
 * is registered under REFRESH_API_GROUP and is only active with the mysql profile. An UPDATE
 * copies the group's QPS limit and params onto every API row of that group, a REMOVE clears them,
 * and any other type changes no rows. In every case an ApiRefreshEvent from resetEvent is
 * published, which ApplicationEventListener passes to ApiHandlerMapping.setDirty.
 */
package com.bravara.cloud.gateway.handlers;

import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.filters.ApiRefreshEvent;
import com.bravara.cloud.gateway.service.ApiService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("mysql")
public class ApiGroupMessageHandler extends BaseHandler {
    private static final Logger log = LoggerFactory.getLogger(ApiGroupMessageHandler.class);
    private final ApplicationEventPublisher publisher;
    private final ApiService apiService;

    public ApiGroupMessageHandler(ApplicationEventPublisher publisher, ApiService apiService) {
        super(Type.REFRESH_API_GROUP);
        this.publisher = publisher;
        this.apiService = apiService;
    }

    public void handle(Object message) {
        ApiEventMessage apiMessage = (ApiEventMessage) message;
        BaseApi api = apiMessage.getApi();
        log.debug(">>>>>> Receive {} api group event with id: {}", apiMessage.getType(), api.getGroupId());
        switch (apiMessage.getType()) {
            case UPDATE:
                Condition condition = Condition.build().eq("groupId", api.getGroupId());
                // A null stage widens the update to the group's APIs in every stage.
                if (Objects.nonNull(api.getStage())) {
                    condition.eq("stage", api.getStage());
                }
                apiService.updateByProperty(condition,
                        Condition.build()
                                .eq("groupQps", api.getGroupQps())
                                .eq("params", api.getParams()));
                break;
            case REMOVE:
                // The remove condition filters by group id only, so rows in every stage get
                // groupQps 0 and params null.
                apiService.updateByProperty(
                        Condition.build().eq("groupId", api.getGroupId()),
                        Condition.build()
                                .eq("groupQps", 0L)
                                .eq("params", null));
                break;
        }

        publisher.publishEvent(ApiRefreshEvent.resetEvent());
    }
}
