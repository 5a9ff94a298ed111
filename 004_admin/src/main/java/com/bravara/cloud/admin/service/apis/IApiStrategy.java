/*
 * Extends IBase for ApiStrategy with binding one strategy to a list of API ids for a Stage, and
 * unbinding given records under a parent id.
 */
package com.bravara.cloud.admin.service.apis;

import com.bravara.cloud.admin.domain.apis.ApiStrategy;
import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.enums.Stage;

import java.util.List;

public interface IApiStrategy extends IBase<ApiStrategy, String> {
    void bindApi(String strategyId, Stage stage, List<String> apiIds);

    void unBindApi(String parentId, List<ApiStrategy> apiStrategies);
}
