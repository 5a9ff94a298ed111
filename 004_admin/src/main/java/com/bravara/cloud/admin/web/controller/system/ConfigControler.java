/*
 * Exposes the system configuration over REST: GET returns the key/value map held by
 * SystemConfigHelper, and POST writes the submitted map through ConfigService. After writing, POST
 * reloads every enabled config record into SystemConfigHelper so that later GET calls see the
 * saved values. The update has to run before that reload, because the reload reads back from the
 * service what the update just stored.
 */
package com.bravara.cloud.admin.web.controller.system;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.service.system.impl.ConfigService;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.json.JSON;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/system/config")
@AutoApi(value = "系统管理")
public class ConfigControler {
    @Resource
    private ConfigService configService;

    @GetMapping
    @HasAuthorize("SYS_CONFIG:btnView")
    @ApiDoc(name = "获取全部系统配置")
    public Map<String, String> get() {
        // Reads from SystemConfigHelper rather than the service, so the result is whatever the
        // last save put into it.
        return SystemConfigHelper.get();
    }

    @PostMapping
    @HasAuthorize(value = {"SYS_CONFIG:btnAdd", "SYS_CONFIG:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @ApiDoc(name = "保存系统配置", body = true, params = @Param(name = "params", required = true))
    @Log(name = "保存系统配置")
    public JsonNode save(@RequestBody Map<String, String> params) {
        // A missing remote upload flag is stored as disabled
        if (!params.containsKey("upload.remote.enabled")) {
            // The request map is changed in place, so the added "false" entry is also written by
            // update and shows up in the logged JSON.
            params.put("upload.remote.enabled", "false");
        }
        // This must come before the reload below; otherwise findAll would read the values from
        // before this save.
        configService.update(params);
        // Refresh the cached system config from the enabled entries
        configService.findAll(Condition.build().isTrue("enabled")).forEach(config -> SystemConfigHelper.put(config.getK(), config.getV()));
        // The whole submitted map, including any defaulted flag, is serialized into the audit
        // message attached to the @Log entry.
        LogUitls.putArgs(LogMessageObject.Info("保存系统配置" + JSON.obj2json(params)));
        return WebResult.success();
    }
}
