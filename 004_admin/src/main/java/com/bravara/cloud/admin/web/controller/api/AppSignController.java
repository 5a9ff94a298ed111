/*
 * Admin endpoints for client applications, backed by the remote SignClient: read, paging, create,
 * secret update, delete, per-stage API authorization and user binding. Paging narrows partner-role
 * users by their username. Authorized APIs are paged by handing the client's authority list to
 * ApiController.list.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.domain.oauth2.ClientDetail;
import com.bravara.cloud.domain.oauth2.ClientDetailApi;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.remote.oauth2.SignClient;
import com.bravara.cloud.security.SecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>应用管理</p>
 */
@RestController
@RequestMapping("/api/v1/apis/signs")
public class AppSignController {
    /**
     * Used only to page a client's authorized APIs.
     */
    @Resource
    private ApiController apiController;
    @Resource
    private SignClient signClient;

    /**
     * 详情
     */
    @HasAuthorize("API_APP:btnView")
    @GetMapping("/{id}")
    public ClientDetail get(@PathVariable String id) {
        return signClient.findOne(id);
    }

    /**
     * 分页列表
     */
    @HasAuthorize("API_APP:btnView")
    @GetMapping
    public Page<ClientDetail> list(Page<ClientDetail> page) {
        // Partner-role users pass their own username as the filter, while every other user passes
        // null.
        if (SecurityUtils.hasSystemRole(RoleType.PARTNER.name())) {
            return signClient.data(page, SecurityUtils.getUsername());
        }
        return signClient.data(page, null);
    }

    /**
     * 保存
     */
    @HasAuthorize(value = {"API_APP:btnAdd", "API_APP:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@Validated @RequestBody ClientDetail clientDetail) {
        // Any token validity sent by the client is overwritten with system config values. The
        // defaults are 86400 for access and 2592000 for refresh, the second being 30 times the
        // first.
        clientDetail.setAccessTokenValidity(SystemConfigHelper.getInt("sign.token.access", 86400));
        clientDetail.setRefreshTokenValidity(SystemConfigHelper.getInt("sign.token.refresh", 2592000));
        return WebResult.success().putPOJO("sign", signClient.save(clientDetail));
    }

    /**
     * 更新秘钥
     */
    @HasAuthorize("API_APP:btnEdit")
    @PutMapping("/{id}")
    public JsonNode update(@PathVariable String id, String clientSecret) {
        // The new secret arrives as a plain request parameter, not a body.
        signClient.updateClientSecret(id, clientSecret);
        return WebResult.success();
    }

    /**
     * 删除
     */
    @HasAuthorize("API_APP:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        signClient.delete(id);
        return WebResult.success();
    }

    /**
     * 授权API列表
     */
    @GetMapping("/{id}/apis")
    public List<ClientDetailApi> getApis(@PathVariable String id, @RequestParam Stage stage) {
        // An unknown client yields an empty list. Otherwise, the authorities are filtered to those
        // whose stage equals the requested one; because equals is called on the request stage, an
        // authority with a null stage just fails the match.
        return Optional.ofNullable(signClient.findOne(id)).map(ClientDetail::getAuthorities).map(
                cdas -> cdas.stream().filter(cda -> stage.equals(cda.getStage())).collect(Collectors.toList())
        ).orElse(new ArrayList<>());
    }

    /**
     * 授权API分页列表
     */
    @GetMapping("/{id}/apis/data")
    public Page findApisByPage(@PathVariable String id, Page<Api> page) {
        List<ClientDetailApi> apis = signClient.findOne(id).getAuthorities();
        // A null or empty authority list returns the incoming page untouched, so
        // ApiController.list only runs with at least one authorized API.
        return CollectionUtils.isNotEmpty(apis) ? apiController.list(page, apis) : page;
    }

    /**
     * 授权API
     */
    @HasAuthorize("API_APP:btnBindApi")
    @PostMapping("/{id}/apis")
    public JsonNode saveApis(@PathVariable String id, @RequestParam Stage stage, @RequestParam String[] apiIds) {
        // Spring binds apiIds from repeated or comma-separated parameters; they are passed on as a
        // list together with the stage.
        signClient.bindApi(id, stage, Stream.of(apiIds).collect(Collectors.toList()));
        return WebResult.success();
    }

    /**
     * 取消授权
     */
    @HasAuthorize("API_APP:btnBindApi")
    @DeleteMapping("/{id}/apis")
    public JsonNode deleteApis(@PathVariable String id, @Validated @RequestBody List<ClientDetailApi> clientDetailApis) {
        // A null or empty list throws IllegalArgumentException with this message before any remote
        // call.
        Assert.notEmpty(clientDetailApis, "至少选择一个API");
        signClient.unBindApi(id, clientDetailApis);
        return WebResult.success();
    }

    /**
     * 绑定用户
     */
    @HasAuthorize("API_APP:btnBindUser")
    @PostMapping("/{id}/user")
    public JsonNode saveUser(@PathVariable String id, String username) {
        // The username arrives as a request parameter and is bound by the remote service.
        signClient.bindUser(id, username);
        return WebResult.success();
    }
}
