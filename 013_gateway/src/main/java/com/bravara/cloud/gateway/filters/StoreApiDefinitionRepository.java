/*
 * Locator backed by the database through ApiService: writes go to the table first and then to the
 * in-memory map, and refresh reloads every row.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.gateway.domain.Api;
import com.bravara.cloud.gateway.service.ApiService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreApiDefinitionRepository extends AbstractApiLocator {
    private static final Logger log = LoggerFactory.getLogger(StoreApiDefinitionRepository.class);

    private ApiService apiService;

    public StoreApiDefinitionRepository(ApiService apiService) {
        this.apiService = apiService;
    }

    @Override
    public void putApi(BaseApi api) {
        // Upsert by sn and stage: copying the existing row's id onto the incoming api makes save
        // update that row, while a null id makes a new one.
        Api _api = apiService.findOne(Condition.build().eq("sn", api.getSn()).eq("stage", api.getStage()));
        api.setId(Objects.nonNull(_api) ? _api.getId() : null);
        // The map then holds the saved entity, not the caller's object.
        api = apiService.save(Api.reverse.apply(api));
        super.putApi(api);
    }

    @Override
    public void removeApi(String sn, Stage stage) {
        Api _api = apiService.findOne(Condition.build().eq("sn", sn).eq("stage", stage));
        // With no stored row, the in-memory map is left untouched too.
        if (Objects.nonNull(_api)) {
            apiService.delete(_api.getId());
            super.removeApi(sn, stage);
        }
    }

    @Override
    public void refresh() {
        // Keyed by "<stage>:<sn>", as putApi and removeApi do; sn and stage are unique together.
        apis.set(locateApis().stream().collect(Collectors.toMap(api -> api.getStage() + ":" + api.getSn(), api -> api)));
        log.debug("Locate apis size: {}", apis.get().size());
    }

    private List<Api> locateApis() {
        Condition condition = Condition.build();
        return apiService.findAllByPage(condition);
    }
}
