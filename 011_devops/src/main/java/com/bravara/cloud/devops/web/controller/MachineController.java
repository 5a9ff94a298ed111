/*
 * Exposes host lookup, listing, saving and deletion, each handler passing straight to
 * MachineService. Listing, saving and deleting carry permission checks and the single lookup
 * carries none. Save and delete record an audit message through LogUitls after the service call
 * succeeds.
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
import com.bravara.cloud.devops.domain.Machine;
import com.bravara.cloud.devops.service.impl.MachineService;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("DevOps服务")
@RestController
@RequestMapping("/api/v1/machine")
public class MachineController {
    @Resource
    private MachineService machineService;

    @ApiDoc(name = "获取主机详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public Machine get(@PathVariable String id) {
        return machineService.findById(id);
    }

    /**
     * Because of Logical.OR, either permission is enough, so users who may only view command
     * templates can still fetch the host list.
     */
    @ApiDoc(name = "主机列表")
    @HasAuthorize(value = {"OPS_MACHINE:btnView", "OPS_COMMAND_TEMPLATE:btnView"}, logical = Logical.OR)
    @GetMapping
    public List<Machine> list() {
        return machineService.findAll();
    }

    /**
     * One save call covers both adding and editing, so either the add or the edit permission is
     * accepted.
     */
    @ApiDoc(name = "保存主机", body = true, params = @Param(name = "machine", required = true))
    @Log(name = "主机管理")
    @HasAuthorize(value = {"OPS_MACHINE:btnAdd", "OPS_MACHINE:btnEdit"}, logical = Logical.OR)
    @PostMapping
    public JsonNode save(@RequestBody Machine machine) {
        machineService.save(machine);
        // This is built after save, so it logs whatever id the machine holds once save returns;
        // the same object is echoed back under machine.
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存主机：[Id:%s]", machine.getId())));
        return WebResult.success().putPOJO("machine", machine);
    }

    @ApiDoc(name = "删除主机", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "主机管理")
    @HasAuthorize("OPS_MACHINE:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // Nothing is loaded before deleting, so only the path id is logged.
        machineService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除主机：[Id:%s]", id)));
        return WebResult.success();
    }
}
