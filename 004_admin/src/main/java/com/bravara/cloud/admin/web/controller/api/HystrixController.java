/*
 * CRUD endpoints for circuit-breaker configurations, backed by HystrixService. Reading a
 * configuration loads its linked APIs. Saving is marked with @RefreshHystrix, whose id expression
 * points at the saved object's id. Saves and deletes pass a log message to LogUitls for the @Log
 * record.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.aop.annotation.RefreshHystrix;
import com.bravara.cloud.admin.domain.apis.Hystrix;
import com.bravara.cloud.admin.service.apis.impl.HystrixService;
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
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>熔断配置</p>
 */
@AutoApi("API管理")
@RestController
@RequestMapping("/api/v1/apis/hystrix")
public class HystrixController {
    /**
     * This is shared by every endpoint, and get sets a lazy initializer on it before each lookup.
     */
    @Resource
    private HystrixService hystrixService;

    /**
     * 详情
     */
    @ApiDoc(name = "获取熔断配置详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public Hystrix get(@PathVariable String id) {
        // The initializer makes the lazy apis collection load, so the returned configuration
        // includes its linked APIs.
        hystrixService.setLazyInitializer(hystrix -> Hibernate.initialize(hystrix.getApis()));
        return hystrixService.findById(id);
    }

    /**
     * 分页
     */
    @ApiDoc(name = "熔断配置分页列表", params = @Param(name = "page"))
    @HasAuthorize("API_HYSTRIX:btnView")
    @GetMapping
    public Page list(Page<Hystrix> page) {
        // Filter conditions are built from the current request's parameters and applied before
        // paging.
        return hystrixService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    /**
     * 保存
     */
    @ApiDoc(name = "保存熔断配置", body = true, params = @Param(name = "hystrix", required = true))
    @Log(name = "熔断配置管理")
    @HasAuthorize(value = {"API_HYSTRIX:btnAdd", "API_HYSTRIX:btnEdit"}, logical = Logical.OR)
    @RefreshHystrix(id = "#hystrix.id")
    @LimitSubmit
    @PostMapping
    public JsonNode saveOrUpdate(@Validated @RequestBody Hystrix hystrix) {
        // A single save call handles both create and update. The @RefreshHystrix expression
        // "#hystrix.id" names this parameter, so renaming the parameter means updating the
        // annotation too.
        hystrixService.save(hystrix);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存熔断配置：[Id:%s,Name:%s]", hystrix.getId(), hystrix.getName())));
        return WebResult.success();
    }

    /**
     * 删除
     */
    @ApiDoc(name = "删除熔断配置", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "熔断配置管理")
    @HasAuthorize("API_HYSTRIX:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        // Deletion is by path id only, and the log entry records just that id.
        hystrixService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除熔断配置：[Id:%s]", id)));
        return WebResult.success();
    }
}
