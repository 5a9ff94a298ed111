/*
 * Provides CRUD for the database connection configs that datasources refer to, plus an unpaged
 * list of every config and a connection test. save validates its body before calling the service
 * and then passes a message to LogUitls. test checks a config sent as query parameters without
 * storing it.
 */
package com.bravara.cloud.admin.web.controller.lf;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.service.lf.ILfDatabase;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.dto.WebResult;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/database")
public class DatabaseController {
    @Resource
    private ILfDatabase databaseService;

    @GetMapping("/{id}")
    public LfDatabase get(@PathVariable String id) {
        return (LfDatabase) databaseService.findById(id);
    }

    @HasAuthorize("DATASORUCE:btnView")
    @GetMapping
    public Page list(Page<LfDatabase> page) {
        // Filter conditions come from the current request's parameters, and paging comes from the
        // bound Page.
        return databaseService.findByPage(Condition.build(WebContext.getRequest()), page);
    }

    @GetMapping("/data")
    public List<LfDatabase> data() {
        return databaseService.findAll();
    }


    @Log(name = "数据库配置管理")
    @HasAuthorize(value = {"DATASORUCE:btnAdd", "DATASORUCE:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@Validated @RequestBody LfDatabase database) {
        databaseService.save(database);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存数据库配置：[Id:%s,Name:%s]", database.getId(), database.getName())));
        return WebResult.success().putPOJO("database", database);
    }

    @Log(name = "数据库配置管理")
    @HasAuthorize("DATASORUCE:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        databaseService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除数据库配置：[Id:%s]", id)));
        return WebResult.success();
    }

    @GetMapping("/test")
    public JsonNode test(@Validated LfDatabase database) {
        // Elasticsearch configs may leave out the username. For any other type, a null or empty
        // username makes Assert.hasLength throw IllegalArgumentException with its message before
        // any connection attempt.
        if (!"elasticsearch".equals(database.getType())) {
            Assert.hasLength(database.getUsername(), "用户名不能为空");
        }
        // testDb's boolean result picks between a success result and a connection-failed error
        // result.
        return databaseService.testDb(
                database.getType(),
                database.getHost(),
                database.getPort(),
                database.getDbName(),
                database.getUsername(),
                database.getPassword()) ? WebResult.success() : WebResult.error("连接失败");
    }
}
