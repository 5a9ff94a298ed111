/*
 * Serves project modules: lookup, listing by project, save, delete, per-stage configuration and
 * the deploy command templates attached to a module. Before each read whose result needs lazy
 * collections, it sets a callback on the service that makes Hibernate load them, so that setter
 * has to run before the find call. Configuration sync and download go through the inherited
 * AbstractConfigExecutor methods at project level, with the module used only to reach its project.
 */
package com.bravara.cloud.devops.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.DeployTemplate;
import com.bravara.cloud.devops.domain.Module;
import com.bravara.cloud.devops.domain.ModuleTemplate;
import com.bravara.cloud.devops.service.IModule;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import lombok.SneakyThrows;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("DevOps服务")
@RestController
@RequestMapping("/api/v1/module")
public class ModuleController extends AbstractConfigExecutor {
    @Resource
    private IModule moduleService;

    @ApiDoc(name = "获取项目模块详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public Module get(@PathVariable String id) {
        // The callback casts the loaded entity to Module and forces its stage and template
        // collections to load, so both are populated in the returned module.
        moduleService.setLazyInitializer(o -> {
            Module module = (Module) o;
            Hibernate.initialize(module.getModuleStages());
            Hibernate.initialize(module.getModuleTemplates());
        });
        return moduleService.findById(id);
    }

    @ApiDoc(name = "项目模块列表", params = {
            @Param(name = "projectId", description = "项目ID")
    })
    @HasAuthorize(value = {"OPS_PROJECT:btnView"})
    @GetMapping
    public List<Module> list(@RequestParam String projectId) {
        // The same callback is set again before this query because each handler sets its own
        // initializer before reading.
        moduleService.setLazyInitializer(o -> {
            Module module = (Module) o;
            Hibernate.initialize(module.getModuleStages());
            Hibernate.initialize(module.getModuleTemplates());
        });
        // This filters on the id of the related project through the nested property path; a
        // projectId that matches no project gives an empty list.
        return moduleService.findAll(Condition.build()
                .eq("project.id", projectId));
    }

    @ApiDoc(name = "保存项目模块", body = true, params = @Param(name = "module", required = true))
    @Log(name = "项目模块管理")
    @HasAuthorize(value = {"OPS_PROJECT:btnAdd", "OPS_PROJECT:btnEdit"}, logical = Logical.OR)
    @PostMapping
    public JsonNode save(@RequestBody Module module) {
        // isNew chooses the write: a new module is inserted with save, and an existing one goes
        // through update under its own id.
        if (module.isNew()) {
            moduleService.save(module);
        } else {
            moduleService.update(module.getId(), module);
        }
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存项目模块：[Id:%s,name:%s]", module.getId(), module.getName())));
        return WebResult.success().putPOJO("module", module);
    }

    @ApiDoc(name = "删除项目模块", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "项目模块管理")
    @HasAuthorize("OPS_PROJECT:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        moduleService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除项目模块：[Id:%s]", id)));
        return WebResult.success();
    }

    @ApiDoc(name = "保存项目模块配置", params = {
            @Param(name = "id", description = "模块ID", position = ParamPosition.PATH),
            @Param(name = "stageSn", description = "环境Sn"),
            @Param(name = "config", description = "配置")
    })
    @Log(name = "项目模块管理")
    @HasAuthorize("OPS_PROJECT:btnEnv")
    @PostMapping("/{id}/saveConfig")
    public JsonNode saveConfig(@PathVariable String id, String stageSn, String config) {
        moduleService.saveConfig(id, stageSn, config);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存项目模块%s环境配置：[Id:%s]", stageSn, id)));
        return WebResult.success();
    }

    @ApiDoc(name = "项目模块配置同步至配置服务器", params = {
            @Param(name = "id", description = "模块ID", position = ParamPosition.PATH),
            @Param(name = "stageSn", description = "环境Sn"),
            @Param(name = "config", description = "配置")
    })
    @HasAuthorize("OPS_PROJECT:btnEnv")
    @PostMapping("/{id}/sync")
    public JsonNode sync(@PathVariable String id, String stageSn, String config) {
        // The module is loaded only to reach its project. The inherited sync receives that project
        // together with the stage and the config text.
        Module module = moduleService.findById(id);
        super.sync(module.getProject(), stageSn, config);
        return WebResult.success();
    }

    @ApiDoc(name = "配置服务器下载项目模块配置至本地", params = {
            @Param(name = "id", description = "模块ID", position = ParamPosition.PATH),
            @Param(name = "stageSn", description = "环境Sn")
    })
    @HasAuthorize("OPS_PROJECT:btnEnv")
    @GetMapping("/{id}/download")
    @SneakyThrows
    public JsonNode download(@PathVariable String id, String stageSn) {
        Module module = moduleService.findById(id);
        // Checked exceptions from the inherited download escape through SneakyThrows, and the
        // fetched value is returned under config.
        return WebResult.success().put("config", super.download(module.getProject(), stageSn));
    }

    @ApiDoc(name = "保存项目模块部署命令模板", body = true, params = {
            @Param(name = "id", description = "模块ID", position = ParamPosition.PATH),
            @Param(name = "templates", description = "部署命令模板集合", required = true)
    })
    @Log(name = "项目模块管理")
    @HasAuthorize("OPS_PROJECT:btnCmd")
    @PostMapping("/{id}/compose")
    public JsonNode compose(@PathVariable String id, @RequestBody List<DeployTemplate> templates) {
        // Only the template collection is forced to load, since it is the one collection this
        // handler replaces.
        moduleService.setLazyInitializer(o -> {
            Module module = (Module) o;
            Hibernate.initialize(module.getModuleTemplates());
        });
        Module module = moduleService.findById(id);
        // Each DeployTemplate is wrapped in a fresh ModuleTemplate in request order, and the
        // module's template list is replaced as a whole, so an empty request list leaves the
        // module with no templates. setModuleTemplates returns the module, which lets save take
        // the chained call.
        moduleService.save(module.setModuleTemplates(templates.stream()
                .map(t -> new ModuleTemplate().setTemplate(t))
                .collect(Collectors.toList())));
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存项目模块部署命令模板：[Id:%s,name:%s]", id, module.getName())));
        return WebResult.success();
    }
}
