/*
 * Lists API groups for SDK and document generation, and triggers generation for one group.
 * generator loads the group and builds a unique directory name. It passes the group, the directory
 * and the requested type to SDKGenerator. It then returns the type, the group name and the zip
 * file name the client uses to fetch the result.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.admin.service.apis.impl.ApiGroupService;
import com.bravara.cloud.admin.support.SDKGenerator;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.ParamPosition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>客户端SDK</p>
 */
@AutoApi("API管理")
@RestController
@RequestMapping("/api/v1/apis/sdk")
public class ApiSdkController {
    @Resource
    private ApiGroupService apiGroupService;
    @Resource
    private SDKGenerator SDKGenerator;

    /**
     * 分页
     */
    @ApiDoc(name = "SDK/文档分页列表", params = @Param(name = "page"))
    @HasAuthorize("API_SDK:btnView")
    @GetMapping
    public Page list(Page<ApiGroup> page) {
        return apiGroupService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    /**
     * 自动生成
     */
    @ApiDoc(name = "SDK/文档自动生成", params = {
            @Param(name = "id", position = ParamPosition.PATH),
            @Param(name = "type", description = "种类", position = ParamPosition.PATH)})
    @Log(name = "SDK/文档管理")
    @HasAuthorize("API_SDK:btnSdk")
    @GetMapping("/{id}/{type}")
    public Map generator(@PathVariable String id, @PathVariable String type) {
        Map<String, Object> map = new HashMap<>();
        ApiGroup apiGroup = apiGroupService.findById(id);
        // The name is a fixed prefix, then the id without hyphens, then the current milliseconds.
        // For example, id "ab-12" at time 1000 gives "..._ab12_1000". The timestamp keeps repeated
        // requests for one group from sharing a directory.
        String sdkDir = "BRAVARA_SDK_JAVA_" + id.replace("-", "") + "_" + System.currentTimeMillis();

        SDKGenerator.run(apiGroup, sdkDir, type);

        map.put("type", type);
        map.put("groupName", apiGroup.getName());
        // The returned path is the directory name plus ".zip", not the bare directory.
        map.put("path", sdkDir + ".zip");
        LogUitls.putArgs(LogMessageObject.Info(String.format("API分组生成SDK：[Id:%s]", id)));
        return map;
    }
}
