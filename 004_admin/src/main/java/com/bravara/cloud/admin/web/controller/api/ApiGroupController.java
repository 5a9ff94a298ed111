/*
 * REST endpoints for managing API groups: reading a group with its stages, paging, create or
 * update, delete, and saving per-stage variables. Writes go through ApiGroupService. After an
 * update, a delete or a stage save, publish republishes all APIs and then sends a group event, so
 * consumers see the change; creating a group publishes nothing. Each write also passes a log
 * message to LogUitls for the @Log record.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.admin.service.apis.impl.ApiGroupService;
import com.bravara.cloud.admin.support.ApplicationCommon;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.dto.message.ApiEventMessage;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Hibernate;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>API分组</p>
 */
@AutoApi("API管理")
@RestController
@RequestMapping("/api/v1/apis/groups")
public class ApiGroupController {
    @Resource
    private ApiGroupService apiGroupService;
    /**
     * Used only by publish, to republish every API before a group event is sent.
     */
    @Resource
    private IApi apiService;

    /**
     * Runs two steps in a fixed order: all APIs are republished page by page, then one
     * ApiEventMessage with the given type and partial BaseApi goes out on the group stream.
     * Callers fill only the BaseApi fields that matter to the event, such as group id, QPS, stage
     * and params.
     */
    public void publish(BaseApi api, ApiEventMessage.Type type) {
        apiService.publishAllByPage();
        ApplicationCommon.getApiMessageStreamClient().apiGroupStreamOutput().send(
                new ApiEventMessage().setType(type).setApi(api).toMessage());
    }

    /**
     * 详情
     */
    @ApiDoc(name = "获取API分组详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public ApiGroup get(@PathVariable String id) {
        // The initializer is set on the shared service before the lookup, so the lazy groupStages
        // collection is loaded into the returned group.
        apiGroupService.setLazyInitializer(apiGroup -> Hibernate.initialize(apiGroup.getGroupStages()));
        return apiGroupService.findById(id);
    }

    /**
     * 分页
     */
    @ApiDoc(name = "API分组分页列表", params = @Param(name = "page"))
    @HasAuthorize("API_GROUP:btnView")
    @GetMapping
    public Page list(Page<ApiGroup> page) {
        // Filter conditions come from the current request's parameters and are applied before
        // paging.
        return apiGroupService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    /**
     * 保存
     */
    @ApiDoc(name = "保存API分组", body = true, params = @Param(name = "group", required = true))
    @Log(name = "API分组管理")
    @HasAuthorize(value = {"API_GROUP:btnAdd", "API_GROUP:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode saveOrUpdate(@Validated @RequestBody ApiGroup group) {
        // A new group is saved whole, stages included, and no event is published for it.
        if (group.isNew()) {
            apiGroupService.save(group);
        } else {
            // Stages are cleared so an update changes only group-level fields; stages are edited
            // through stageSave.
            group.setGroupStages(null);
            apiGroupService.update(group.getId(), group);
            // The event carries the group id and its current QPS, so consumers can apply the new
            // limit.
            publish(new BaseApi().setGroupId(group.getId()).setGroupQps(group.getQps()), ApiEventMessage.Type.UPDATE);
        }
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存API分组：[Id:%s,Name:%s]", group.getId(), group.getName())));
        return WebResult.success().putPOJO("group", group);
    }

    /**
     * 删除
     */
    @ApiDoc(name = "删除API分组", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "API分组管理")
    @HasAuthorize("API_GROUP:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // The row is deleted before the REMOVE event is sent, and the event carries only the group
        // id.
        apiGroupService.delete(id);
        publish(new BaseApi().setGroupId(id), ApiEventMessage.Type.REMOVE);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除API分组：[Id:%s]", id)));
        return WebResult.success();
    }

    /**
     * 环境变量保存
     */
    @ApiDoc(name = "保存API分组环境变量", body = true, params = {
            @Param(name = "id", position = ParamPosition.PATH),
            @Param(name = "group", required = true)})
    @Log(name = "API分组管理")
    @HasAuthorize(value = {"API_GROUP:btnAdd", "API_GROUP:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping("/{id}/stage")
    public JsonNode stageSave(@PathVariable String id, @RequestBody ApiGroup group) {
        // The id from the path overrides any id sent in the body.
        group.setId(id);
        if (CollectionUtils.isNotEmpty(group.getGroupStages())) {
            // Stages with an empty stage name are dropped, and so are params with an empty key.
            // For example, stages [{stage:"TEST"}, {stage:""}] keep only TEST. Each kept stage
            // gets its back-reference to the group before saving.
            group.getGroupStages().removeIf(groupStage -> StringUtils.isEmpty(groupStage.getStage()));
            group.getGroupStages().forEach(groupStage -> {
                groupStage.setGroup(group);
                groupStage.getParams().removeIf(parameter -> StringUtils.isEmpty(parameter.getKey()));
            });
        }
        // save is used rather than update, so the cleaned stages are stored along with the group.
        apiGroupService.save(group);
        // One UPDATE event goes out per kept stage, each with the group QPS, the stage name and
        // its params. Each call to publish also republishes all APIs, so three stages cause three
        // full republishes.
        group.getGroupStages().forEach(groupStage -> publish(new BaseApi().setGroupId(group.getId()).setGroupQps(
                group.getQps()).setParams(groupStage.getParams()).setStage(groupStage.getStage()),
                ApiEventMessage.Type.UPDATE));
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存API分组环境变量：[Id:%s,Name:%s]", group.getId(), group.getName())));
        return WebResult.success();
    }
}
