/*
 * REST endpoints to read, list, save and delete deploy command templates, plus one that replaces a
 * template's ordered command list. get and compose set a lazy initializer on the service before
 * findById so the commands collection is loaded with the template. list builds query conditions
 * from the current request. The changing endpoints record an audit message through LogUitls for
 * the @Log aspect.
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
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.DeployCommand;
import com.bravara.cloud.devops.domain.DeployTemplate;
import com.bravara.cloud.devops.service.impl.DeployTemplateService;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;

import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("DevOps服务")
@RestController
@RequestMapping("/api/v1/deploy")
public class DeployTemplateController {
    @Resource
    private DeployTemplateService deployTemplateService;

    @ApiDoc(name = "获取命令模板详情", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @GetMapping("/{id}")
    public DeployTemplate get(@PathVariable String id) {
        // Makes findById load the commands so they appear in the returned template.
        deployTemplateService.setLazyInitializer(dt -> Hibernate.initialize(dt.getCommands()));
        return deployTemplateService.findById(id);
    }

    @ApiDoc(name = "命令模板分页列表", params = {@Param(name = "page")})
    @HasAuthorize("OPS_COMMAND_TEMPLATE:btnView")
    @GetMapping
    public Page list(Page<DeployTemplate> page) {
        // The filter comes from the current HTTP request, and the page argument carries paging.
        return deployTemplateService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    @ApiDoc(name = "保存命令模板", body = true, params = {@Param(name = "template", required = true)})
    @Log(name = "命令模板管理")
    @HasAuthorize(value = {"OPS_COMMAND_TEMPLATE:btnAdd", "OPS_COMMAND_TEMPLATE:btnEdit"}, logical = Logical.OR)
    @PostMapping
    public JsonNode save(@RequestBody DeployTemplate template) {
        // isNew chooses insert; otherwise the stored template with this id is updated from the
        // body.
        if (template.isNew()) {
            deployTemplateService.save(template);
        } else {
            deployTemplateService.update(template.getId(), template);
        }
        // Records the saved template's id and name for the audit entry.
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存命令模板：[Id:%s,name:%s]", template.getId(), template.getName())));
        return WebResult.success();
    }

    @ApiDoc(name = "删除命令模板", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @Log(name = "命令模板管理")
    @HasAuthorize("OPS_COMMAND_TEMPLATE:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // Deletes by id without a prior lookup.
        deployTemplateService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除命令模板：[Id:%s]", id)));
        return WebResult.success();
    }

    @ApiDoc(name = "保存模板编排命令", body = true, params = {
            @Param(name = "id", description = "模板ID", position = ParamPosition.PATH),
            @Param(name = "commands", description = "命令集合", required = true)})
    @Log(name = "命令模板管理")
    @HasAuthorize("OPS_COMMAND_TEMPLATE:btnCmd")
    @PostMapping("/{id}/compose")
    public JsonNode compose(@PathVariable String id, @RequestBody List<DeployCommand> commands) {
        // Gives commands 1-based positions in list order; commands.get(j) reads the old j before
        // ++j, so index 0 gets location 1 and [a,b,c] get 1,2,3, the order getBuildCmd sorts by.
        IntStream.range(0, commands.size()).boxed()
                .map(i -> Optional.of(i).filter(j -> j >= 0))
                .forEach(i -> i.ifPresent(j -> commands.get(j).setLocation(++j)));

        // The commands must be loaded before the collection is replaced below.
        deployTemplateService.setLazyInitializer(dt -> Hibernate.initialize(dt.getCommands()));
        DeployTemplate template = deployTemplateService.findById(id);
        // Replaces the template's whole command list with the posted one and saves it.
        deployTemplateService.save(template.setCommands(commands));

        // 日志
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存模板编排命令：[Id:%s,name:%s]", id, template.getName())));
        return WebResult.success();
    }
}
