/*
 * Exposes REST endpoints under /api/v1/users for reading, listing, saving, updating and deleting
 * system users, and for changing the caller's own password. Handlers hand persistence to the
 * injected IUser service and return the entity, a page, or a WebResult JSON node. Annotations on
 * the handlers add authority checks, log naming, resubmission limiting and RefreshUserRes keyed by
 * username or id. The write handlers also pass a log message to LogUitls.putArgs after the service
 * call. The password handler uses the injected PasswordEncoder both to check the old password and
 * to encode the new one.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.aop.annotation.RefreshUserRes;
import com.bravara.cloud.account.service.IUser;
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
import com.bravara.cloud.domain.account.Role;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.account.UserRole;
import com.bravara.cloud.domain.enums.MsgType;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.MessageHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.security.SecurityUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;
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
@RequestMapping("/api/v1/users")
public class UserController {
    private final IUser userService;
    private final PasswordEncoder passwordEncoder;

    @Autowired
    public UserController(IUser userService, PasswordEncoder passwordEncoder) {
        this.userService = userService;
        this.passwordEncoder = passwordEncoder;
    }

    @ApiDoc(name = "获取用户详情", description = "根据用户登录标识获取系统用户基本信息（包含密码）", params = {
            @Param(name = "identifier", description = "用户标识", position = ParamPosition.PATH)
    })
    @GetMapping("/{identifier}")
    public User user(@PathVariable String identifier) {
        return userService.findSystemUser(identifier);
    }

    @ApiDoc(name = "用户分页列表", params = @Param(name = "page"))
    @HasAuthorize("SYS_USER:btnView")
    @GetMapping
    public Page<User> list(Page<User> page) {
        // Filter conditions come from the current HTTP request's parameters, not from method
        // arguments. distinct() is applied to them before the service pages the result.
        return userService.findByPage(Condition.build(WebContext.getRequest()).distinct(), page);
    }

    @ApiDoc(name = "用户分页列表，前置指定用户", params = {
            @Param(name = "page"),
            @Param(name = "names", description = "前置用户名逗号分隔字符串"),
            @Param(name = "keyword", description = "关键字")
    })
    @GetMapping(value = "/preposition")
    public Page<User> findPageByUsername(Page<User> page, String names, String keyword) {
        // Splitting on commas without trimming means "alice,bob,alice" gives {"alice","bob"},
        // while "alice, bob" keeps " bob" with its leading space. A null or blank string gives an
        // empty set, so the service never receives null.
        Set<String> users = StringUtils.hasText(names) ? Stream.of(names.split(",")).collect(Collectors.toSet()) : new HashSet<>();
        return userService.findPageByUsers(page, users, keyword);
    }

    @ApiDoc(name = "保存用户", body = true, params = @Param(name = "user", required = true))
    @Log(name = "用户管理")
    @HasAuthorize(value = {"SYS_USER:btnAdd", "SYS_USER:btnEdit"}, logical = Logical.OR)
    @RefreshUserRes(value = "#user.username", property = RefreshUserRes.PROPERTY.USER_IDENTIFIER)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@Validated @RequestBody User user) {
        // Existing role links are dropped first, so the saved associations are exactly those
        // listed in roleIds. Each id becomes a UserRole pointing at a Role that carries only that
        // id.
        user.getUserRoles().clear();
        user.getRoleIds().forEach(roleId -> user.addUserRole(new UserRole().setRole(new Role().setId(roleId))));
        userService.save(user);
        // Runs after save, so the id in the message is whatever save left on the object, including
        // for a new user.
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存用户：[Id:%s]", user.getId())));
        return WebResult.success().putPOJO("user", user);
    }

    @ApiDoc(name = "更新用户属性", params = {
            @Param(name = "id", description = "用户ID", position = ParamPosition.PATH),
            @Param(name = "property", description = "用户属性", position = ParamPosition.PATH),
            @Param(name = "value", description = "用户属性值", required = true)
    })
    @Log(name = "用户管理")
    @HasAuthorize("SYS_USER:btnEdit")
    @RefreshUserRes("#id")
    @PostMapping("/{id}/{property}")
    public JsonNode updateByProperty(@PathVariable String id, @PathVariable String property, @RequestParam Object value) {
        // Only the exact strings "true" and "false" become a Boolean. For example, "true" becomes
        // Boolean.TRUE, while "TRUE" or "1" are passed on unchanged as strings.
        if (value.equals("true") || value.equals("false")) {
            value = Boolean.parseBoolean(String.valueOf(value));
        }
        userService.updateByProperty(id, property, value);
        LogUitls.putArgs(LogMessageObject.Info(String.format("修改用户%s：[Id:%s]", property, id)));
        return WebResult.success();
    }

    @ApiDoc(name = "修改当前用户密码", params = {
            @Param(name = "oldPwd", description = "原有密码", required = true),
            @Param(name = "newPwd", description = "新密码", required = true)
    })
    @Log(name = "用户管理")
    @PostMapping("/pwd")
    public JsonNode pwd(@RequestParam String oldPwd, @RequestParam String newPwd) {
        // The current user is found through the auth record whose sign type is USERNAME and whose
        // identifier equals the logged-in username from SecurityUtils.
        User user = userService.findOne(Condition.build().eq("userAuths.signType", SignType.USERNAME)
                .eq("userAuths.identifier", SecurityUtils.getUsername()));
        // The old password is verified before anything changes. On a mismatch nothing is updated,
        // no message is published and no log argument is added.
        if (user.passwordMatches(oldPwd, passwordEncoder)) {
            // Only the encoded form of the new password is written, through the same generic
            // property update that the updateByProperty endpoint uses.
            userService.updateByProperty(user.getId(), "password", passwordEncoder.encode(newPwd));
            // 提醒用户密码被修改
            MessageHelper.publish(MsgType.ACCOUNT, "修改密码提醒", user.getUsername(),
                    String.format("您在\"%s\"修改了个人密码", DateKit.now()));

            LogUitls.putArgs(LogMessageObject.Info(String.format("修改用户密码：[Id:%s]", user.getId())));
            return WebResult.success();
        } else {
            return WebResult.error("原密码输入错误");
        }
    }

    @ApiDoc(name = "删除用户", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "用户管理")
    @HasAuthorize("SYS_USER:btnRemove")
    @RefreshUserRes(value = "#id", type = RefreshUserRes.Type.REMOVE)
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // The service delete runs before the log message is added. The REMOVE type on
        // RefreshUserRes applies to this id.
        userService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除用户：[Id:%s]", id)));
        return WebResult.success();
    }
}
