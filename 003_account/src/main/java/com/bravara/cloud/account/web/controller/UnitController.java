/*
 * Manages organizational units over REST: single lookup, filtered list, tree view, save,
 * single-property update, delete, and assigning menu resources to a unit. Menus can also be copied
 * from a unit's parent or pushed down to its direct children. Before each lookup whose units'
 * resources are read or returned, a lazy initializer that loads the resources collection is set on
 * the shared unitService. Most endpoints are guarded by SYS_UNIT permissions and report a message
 * through LogUitls for the @Log operation.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.service.IResource;
import com.bravara.cloud.account.service.impl.UnitService;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.Resource;
import com.bravara.cloud.domain.account.Unit;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.dto.WebResult;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("账户服务")
@RestController
@RequestMapping("/api/v1/unit")
public class UnitController {
    private final UnitService unitService;
    private final IResource resourceService;

    @Autowired
    public UnitController(UnitService unitService, IResource resourceService) {
        this.unitService = unitService;
        this.resourceService = resourceService;
    }

    @ApiDoc(name = "获取组织详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public Unit get(@PathVariable String id) {
        // Resources are initialized here so the returned unit carries its menu list.
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        return unitService.findById(id);
    }

    @HasAuthorize("SYS_UNIT:btnView")
    @ApiDoc(name = "组织列表", body = true, params = @Param(name = "condition"))
    @PostMapping("/data")
    public List<Unit> list(@RequestBody(required = false) Condition condition) {
        // A missing body becomes an empty condition, so every unit is listed, ordered by code.
        if (Objects.isNull(condition)) {
            condition = Condition.build();
        }
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        return unitService.findAll(condition, new OrderSort().setOrderField("code"));
    }

    @HasAuthorize("SYS_UNIT:btnView")
    @ApiDoc(name = "组织树形列表")
    @GetMapping("/tree")
    public List<Unit> tree() {
        // No initializer is set here; the code-ordered flat list is handed to Unit.tree.
        return Unit.tree(unitService.findAll(new OrderSort().setOrderField("code")));
    }

    @Log(name = "组织管理")
    @LimitSubmit
    @HasAuthorize(value = {"SYS_UNIT:btnAdd", "SYS_UNIT:btnEdit"}, logical = Logical.OR)
    @ApiDoc(name = "保存组织", body = true, params = @Param(name = "group", required = true))
    @PostMapping
    public JsonNode save(@Validated @RequestBody Unit unit) {
        // isNew decides between inserting the unit and updating the existing one by id.
        if (unit.isNew()) {
            unitService.save(unit);
        } else {
            // Resources are nulled on the incoming unit before the update; menus are assigned
            // through the /{id}/resources and copy endpoints instead.
            unit.setResources(null);
            unitService.update(unit.getId(), unit);
        }

        LogUitls.putArgs(LogMessageObject.Info(String.format("保存组织：[Id:%s, Name:%s]", unit.getId(), unit.getName())));
        // The saved unit is echoed back under the key unit.
        return WebResult.success().putPOJO("unit", unit);
    }

    @Log(name = "组织管理")
    @HasAuthorize("SYS_UNIT:btnEnable")
    @ApiDoc(name = "更新组织属性",
            params = {
                    @Param(name = "id", description = "组织ID", position = ParamPosition.PATH),
                    @Param(name = "property", description = "组织属性", required = true),
                    @Param(name = "value", description = "组织属性值", required = true)
            }
    )
    @PostMapping("/{id}")
    public JsonNode updateByProperty(@PathVariable String id,
                                     @RequestParam String property,
                                     @RequestParam(value = "value") Object value) {
        // The value arrives as request text. Exactly "true" or "false" becomes a Boolean; anything
        // else, including "TRUE" or "5", stays a String.
        if (value.equals("true") || value.equals("false")) {
            value = Boolean.parseBoolean(String.valueOf(value));
        }
        unitService.updateByProperty(id, property, value);

        LogUitls.putArgs(LogMessageObject.Info(String.format("修改组织%s：[Id:%s]", property, id)));
        return WebResult.success();
    }

    @Log(name = "组织管理")
    @HasAuthorize("SYS_UNIT:btnAuth")
    @ApiDoc(name = "保存组织菜单", body = true,
            params = {
                    @Param(name = "id", position = ParamPosition.PATH),
                    @Param(name = "resIds", description = "菜单ID数组", type = ParamType.Array)
            }
    )
    @PostMapping("/{id}/resources")
    public JsonNode resSave(@PathVariable String id, @RequestParam(required = false, defaultValue = "") String[] resIds) {
        // The list is cleared before adding, so the ids sent replace the whole menu assignment
        // rather than extending it. Ids that match no resource are simply not added.
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        Unit unit = unitService.findById(id);
        unit.getResources().clear();
        if (ArrayUtils.isNotEmpty(resIds)) {
            unit.getResources().addAll(resourceService.findAll(Condition.build().in("id", Arrays.asList(resIds))));
        }
        unitService.save(unit);

        LogUitls.putArgs(LogMessageObject.Info(String.format("保存组织菜单：[Id:%s, Name:%s]", id, unit.getName())));
        return WebResult.success();
    }

    @Log(name = "组织管理")
    @HasAuthorize("SYS_UNIT:btnAuth")
    @ApiDoc(name = "从上级组织复制菜单", body = true, params = @Param(name = "id", position = ParamPosition.PATH))
    @PostMapping("/{id}/parent")
    public JsonNode copyFromParent(@PathVariable String id) {
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        Unit unit = unitService.findById(id);
        // A parentId of "-1" marks a top-level unit; Assert.isTrue then throws
        // IllegalArgumentException with the message shown.
        Assert.isTrue(!"-1".equals(unit.getParentId()), "无上级组织");
        // The initializer is set again before the parent lookup so the parent's resources are
        // loaded too.
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        Unit _unit = unitService.findById(unit.getParentId());
        unit.getResources().clear();
        // The unit's menus become an exact copy of the parent's set, and the count returned is the
        // new size.
        unit.getResources().addAll(_unit.getResources());
        unitService.save(unit);

        LogUitls.putArgs(LogMessageObject.Info(String.format("复制组织菜单：[Id:%s, 从上级组织复制 %s 个菜单权限]", id, unit.getResources().size())));
        return WebResult.success().put("count", unit.getResources().size());
    }

    @Log(name = "组织管理")
    @ApiDoc(name = "复制组织菜单至下级", body = true, params = @Param(name = "id", position = ParamPosition.PATH))
    @HasAuthorize("SYS_UNIT:btnAuth")
    @PostMapping("/{id}/child")
    public JsonNode copyFromChild(@PathVariable String id) {
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        Unit unit = unitService.findById(id);
        // Assert.notEmpty throws when the unit has no menus, so there is nothing to push down.
        Assert.notEmpty(unit.getResources(), "此组织暂未设置菜单权限");
        unitService.setLazyInitializer(entity -> Hibernate.initialize(entity.getResources()));
        // Only direct children (parentId equal to id) are affected, not deeper descendants.
        List<Unit> units = unitService.findAll(Condition.build().eq("parentId", id), new OrderSort().setOrderField("code"));
        Assert.notEmpty(units, "此组织下无子组织");

        List<Resource> resList = unit.getResources();
        // Each child keeps its own menus and gains the parent's missing ones, compared by id. A
        // parent with {A,B} and a child with {B,C} leaves the child with {B,C,A}. Each child is
        // saved on its own.
        units.forEach(_unit -> {
            resList.stream()
                    .filter(res -> _unit.getResources().stream().noneMatch(_res -> _res.getId().equals(res.getId())))
                    .forEach(res -> _unit.getResources().add(res));
            unitService.save(_unit);
        });

        LogUitls.putArgs(LogMessageObject.Info(String.format("复制组织菜单：[Id:%s, 复制 %s 个菜单权限至 %s 个下级组织]", id, unit.getResources().size(), units.size())));
        // count is the parent's menu total and _count is the number of children, not the number of
        // menus actually added.
        return WebResult.success().put("count", unit.getResources().size()).put("_count", units.size());
    }

    @Log(name = "组织管理")
    @ApiDoc(name = "删除组织", params = @Param(name = "id", position = ParamPosition.PATH))
    @HasAuthorize("SYS_UNIT:btnRemove")
    @DeleteMapping(value = "/{id}")
    public JsonNode delete(@PathVariable String id) {
        // Deletion is left to unitService by id; this method itself checks nothing about children
        // or menus.
        unitService.delete(id);

        LogUitls.putArgs(LogMessageObject.Info(String.format("删除组织：[Id:%s]", id)));
        return WebResult.success();
    }
}
