/*
 * Contract implemented by ApiRouteRefresh: build one API's route view for a stage and optional
 * version, and distribute a list of route views as events.
 */
package com.bravara.cloud.admin.service.apis;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;

import java.util.List;

public interface IRouteRefresh {
    BaseApi get(String id, Stage stage, String ver);

    void publish(List<BaseApi> apis, ApiEventMessage.Type type);
}
