/*
 * REST endpoints under /api/v1/group that read, page, save and delete groups, and add or remove
 * group members. Group reads and writes go through GroupService, while membership is written as
 * raw SQL rows in sy_group_user. Each write endpoint carries annotations for logging, permission
 * checks and a user-resource refresh keyed by the group id. Each one also records a log message
 * through LogUitls before returning a WebResult.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.aop.annotation.RefreshUserRes;
import com.bravara.cloud.account.service.impl.GroupService;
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
import com.bravara.cloud.domain.account.Group;
import com.bravara.cloud.domain.account.Role;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.dto.WebResult;

import java.util.stream.Stream;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Group Web端接口
 */
@AutoApi("账户服务")
@RestController
@RequestMapping("/api/v1/group")
public class GroupController {

    private final GroupService groupService;

    @Autowired
    public GroupController(GroupService groupService) {
        this.groupService = groupService;
    }

    @ApiDoc(name = "获取分组详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public Group get(@PathVariable String id) {
        return groupService.findById(id);
    }

    /**
     * Filter conditions are built from the current request's parameters, with paging taken from
     * page; needs SYS_GROUP:btnView.
     */
    @ApiDoc(name = "分组分页列表", params = @Param(name = "page"))
    @HasAuthorize(value = "SYS_GROUP:btnView")
    @GetMapping
    public Page list(Page<Group> page) {
        return groupService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    /**
     * Needs either the add or the edit permission (Logical.OR); the resource refresh is keyed by
     * the saved group's id.
     */
    @ApiDoc(name = "保存分组", body = true, params = @Param(name = "group", required = true))
    @Log(name = "分组管理")
    @RefreshUserRes(value = "#group.id", property = RefreshUserRes.PROPERTY.GROUP_ID)
    @HasAuthorize(value = {"SYS_GROUP:btnAdd", "SYS_GROUP:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@Validated @RequestBody Group group) {
        // The role set is rebuilt from roleIds, cleared first so roles dropped from roleIds do not
        // stay; each Role carries only its id, e.g. roleIds ["r1", "r2"] gives two Role references
        // with ids r1 and r2, and an empty list leaves the group with no roles.
        group.getRoles().clear();
        group.getRoleIds().forEach(roleId -> group.addRole(new Role().setId(roleId)));

        // isNew chooses between inserting the group and updating the stored one by its id.
        if (group.isNew()) {
            groupService.save(group);
        } else {
            groupService.update(group.getId(), group);
        }

        LogUitls.putArgs(LogMessageObject.Info(String.format("保存分组：[Id:%s, Name:%s]", group.getId(), group.getName())));
        return WebResult.success().putPOJO("group", group);
    }

    @ApiDoc(name = "保存分组用户", params = {
            @Param(name = "id", description = "分组ID", position = ParamPosition.PATH),
            @Param(name = "userIds", description = "用户ID数组", type = ParamType.Array, required = true)
    })
    @Log(name = "分组管理")
    @RefreshUserRes(value = "#id", property = RefreshUserRes.PROPERTY.GROUP_ID)
    @HasAuthorize(value = "SYS_GROUP:btnAdd")
    @PostMapping("/{id}/users")
    public JsonNode userSave(@PathVariable String id, @RequestParam String[] userIds) {
        // For an empty array nothing changes, yet success is still returned.
        if (ArrayUtils.isNotEmpty(userIds)) {
            // Existing pairs are removed first so that re-adding a member does not leave a
            // duplicate row; e.g. userIds ["u1", "u2"] runs two deletes and then two inserts.
            userDelete(id, userIds);
            Stream.of(userIds).forEach(userId -> groupService.executeBySql("insert into sy_group_user(group_id, user_id) values(?, ?)",
                    new Object[]{id, userId}));
        }

        LogUitls.putArgs(LogMessageObject.Info(String.format("保存分组用户：[Id:%s]", id)));
        return WebResult.success();
    }

    @ApiDoc(name = "移除分组用户", params = {
            @Param(name = "id", description = "分组ID", position = ParamPosition.PATH),
            @Param(name = "userIds", description = "用户ID数组", type = ParamType.Array, required = true)
    })
    @Log(name = "分组管理")
    @RefreshUserRes(value = "#id", property = RefreshUserRes.PROPERTY.GROUP_ID, type = RefreshUserRes.Type.REMOVE)
    @HasAuthorize(value = "SYS_GROUP:btnRemove")
    @DeleteMapping("/{id}/users")
    public JsonNode userDelete(@PathVariable String id, @RequestParam String[] userIds) {
        // One delete statement per user id; ids that are not in the group touch no rows, and an
        // empty array runs no statements.
        Stream.of(userIds).forEach(userId -> groupService.executeBySql("delete from sy_group_user where group_id=? and user_id=?",
                new Object[]{id, userId}));

        LogUitls.putArgs(LogMessageObject.Info(String.format("移除分组用户：[Id:%s]", id)));
        return WebResult.success();
    }

    @ApiDoc(name = "删除分组", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "分组管理")
    @RefreshUserRes(value = "#id", property = RefreshUserRes.PROPERTY.GROUP_ID, type = RefreshUserRes.Type.REMOVE)
    @HasAuthorize(value = "SYS_GROUP:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // The resource refresh for this endpoint uses the REMOVE type with the deleted group's id.
        groupService.delete(id);

        LogUitls.putArgs(LogMessageObject.Info(String.format("删除分组：[Id:%s]", id)));
        return WebResult.success();
    }
}
