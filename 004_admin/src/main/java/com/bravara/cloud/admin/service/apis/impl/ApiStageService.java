/*
 * Manages the published versions of an API per stage: each ApiStage row ties a copied Api to a
 * stage, a generated version string and an enabled flag. publish and switchStage both call
 * unPublish first to disable the API's rows in that stage, then enable either a freshly created
 * copy or the existing rows whose ver matches. If ver in switchStage matches no row, the stage is
 * left with nothing enabled. updateApiStage performs the actual flag write, and each of the three
 * public changes carries a RefreshRoute annotation naming the api id and stage.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.aop.annotation.RefreshRoute;
import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.domain.apis.ApiStage;
import com.bravara.cloud.admin.repository.apis.ApiRepository;
import com.bravara.cloud.admin.repository.apis.ApiStageRepository;
import com.bravara.cloud.admin.service.apis.IApiStage;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 版本操作服务类
 * </p>
 *
 */
@Service
public class ApiStageService extends BaseService<ApiStage, String> implements IApiStage {
    @Resource
    private ApiStageRepository repository;
    @Resource
    private ApiRepository apiRepository;

    /**
     * 修改版本状态
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateApiStage(String apiId, Stage stage, boolean enable) {
        // Rows are selected by api.parentId equal to apiId, not by the Api's own id, together with
        // the stage; the second Condition carries the enabled value to write. If nothing matches,
        // nothing changes.
        updateByProperty(
                Condition.build()
                        .eq("api.parentId", apiId)
                        .eq("stage", stage),
                Condition.build().eq("enabled", enable));
    }

    /**
     * 发布
     *
     * @param stage Stage
     */
    @Override
    @RefreshRoute(id = "#apiId", stage = "#stage", type = ApiEventMessage.Type.UPDATE)
    @Transactional(rollbackFor = Exception.class)
    public void publish(String apiId, Stage stage, String verDesc) {
        // 1.停用旧版本
        unPublish(apiId, stage);
        // 2.创建id不同的新Api
        apiRepository.findById(apiId)
                .ifPresent(api -> {
                    // Disabling happens before this lookup, so if apiId has no Api the stage is
                    // left with no enabled version and no new row. Otherwise the new ApiStage
                    // points at the saved copy, not at api.
                    Api newApi = Api.copy.apply(api);
                    // The copy is saved before the ApiStage row that references it.
                    apiRepository.save(newApi);
                    // 3.与指定阶段绑定
                    repository.save(new ApiStage()
                            .setApi(newApi)
                            .setStage(stage)
                            .setVer(ApiStage.generateVersion())
                            .setVerDesc(verDesc)
                            .setEnabled(true)
                    );
                });
    }

    /**
     * 下线
     *
     * @param stage Stage
     */
    @Override
    @RefreshRoute(id = "#apiId", stage = "#stage", type = ApiEventMessage.Type.REMOVE)
    @Transactional(rollbackFor = Exception.class)
    public void unPublish(String apiId, Stage stage) {
        // Only the enabled flag is cleared and the version rows stay, which is what lets
        // switchStage re-enable an older ver later.
        updateApiStage(apiId, stage, false);
    }

    /**
     * 版本切换
     *
     * @param stage Stage
     */
    @Override
    @RefreshRoute(id = "#apiId", stage = "#stage", ver = "#ver", type = ApiEventMessage.Type.UPDATE)
    @Transactional(rollbackFor = Exception.class)
    public void switchStage(String apiId, Stage stage, String ver) {
        // 将原有正使用的版本下架
        unPublish(apiId, stage);
        // 将查询到的替换版本上架
        updateByProperty(
                Condition.build()
                        .eq("api.parentId", apiId)
                        .eq("stage", stage)
                        .eq("ver", ver),
                Condition.build().eq("enabled", true)
        );
    }
}
