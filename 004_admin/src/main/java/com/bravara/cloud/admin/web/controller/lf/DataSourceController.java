/*
 * Manages saved SQL datasources and runs them. getData merges parameter defaults into a
 * datasource's SQL. It sends the result to an Elasticsearch SQL endpoint when the configured
 * database type is elasticsearch, and otherwise to datasourceService.execSql. data runs a stored
 * datasource with parameters from the request body. The two exec endpoints run a datasource sent
 * in the body: isSelectSql first rejects commands containing delete or update, and the rows are
 * then rendered as HTML, JSON or XML through DataTransform. list, save, delete and both exec
 * endpoints check the DATASORUCE permissions.
 */
package com.bravara.cloud.admin.web.controller.lf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.admin.domain.lf.LfDatasourceParams;
import com.bravara.cloud.admin.service.lf.ILfDatasource;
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
import com.bravara.cloud.data.jdbc.DataTransform;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.DBPoolHelper;
import com.bravara.cloud.helpers.ElasticSqlHelper;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.AuthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("系统管理")
@RestController
@RequestMapping("/api/v1/datasource")
public class DataSourceController {
    @Resource
    private ILfDatasource datasourceService;

    /**
     * 是否包含删除或更新操作
     *
     * @param cmd sql语句
     * @return true：包含delete|update
     */
    private boolean isSelectSql(String cmd) {
        // Returns true when the lowercased command contains delete or update anywhere, including
        // inside identifiers such as a last_update column, and callers answer true with an error.
        // A null command throws NullPointerException.
        return cmd.toLowerCase().contains("delete") ||
                cmd.toLowerCase().contains("update");
    }

    /**
     * 获取数据方法(支持jdbc|elasticsearch)
     *
     * @param datasource 数据源
     * @return 查询结果集
     */
    private List<Map<String, Object>> getData(LfDatasource datasource) {
        List<Map<String, Object>> result = new ArrayList<>();
        // 合并默认参数
        Map<String, String> paramMap = null;
        // Each parameter's field maps to its default value, and a repeated field keeps the last
        // one. Null defaults are accepted because HashMap.put allows them, unlike
        // Collectors.toMap. With no params the map stays null and is handed to mergeSql as null.
        if (Objects.nonNull(datasource.getParams()))
            paramMap = datasource.getParams().stream()
                    .collect(HashMap::new, (m, p) -> m.put(p.getField(), p.getDefaultValue()), HashMap::putAll);
        // db信息
        LfDatabase db = DBPoolHelper.get(datasource.getDb());
        if (Objects.nonNull(db) && "elasticsearch".equals(db.getType())) {
            // Each returned node is converted to a map so that both branches yield the same row
            // shape. The request carries the basic auth header from AuthUtils.
            ElasticSqlHelper.query(
                    db.getUrl(),
                    DataTransform.mergeSql(datasource.getSqlCmd(), paramMap),
                    AuthUtils.getBasicAuthHeader()
            ).forEach(node -> result.add(JSON.object2Map(node)));
        } else {
            result.addAll(datasourceService.execSql(datasource.getDb(), DataTransform.mergeSql(datasource.getSqlCmd(), paramMap)));
        }
        return result;
    }

    @ApiDoc(name = "获取数据源详情", params = @Param(name = "id", position = ParamPosition.PATH))
    @GetMapping("/{id}")
    public LfDatasource get(@PathVariable String id) {
        // The callback forces the lazily loaded params collection to load through
        // Hibernate.initialize, so the returned entity includes its params.
        datasourceService.setLazyInitializer(ds -> Hibernate.initialize(ds.getParams()));
        return (LfDatasource) datasourceService.findById(id);
    }

    @ApiDoc(name = "获取数据源sql执行结果集", body = true, params = {
            @Param(name = "id", position = ParamPosition.PATH),
            @Param(name = "params")
    })
    @PostMapping("/data/{id}")
    public List<Map<String, Object>> data(@PathVariable String id, @RequestBody(required = false) List<LfDatasourceParams> params) {
        // The request body replaces the stored params, so the defaults that get merged are the
        // caller's. With no body, params become null and getData gets a null parameter map.
        return this.getData(((LfDatasource) datasourceService.findById(id)).setParams(params));
    }

    @ApiDoc(name = "数据源分页列表", params = @Param(name = "page"))
    @HasAuthorize("DATASORUCE:btnView")
    @GetMapping
    public Page list(Page<LfDatasource> page) {
        // Filter conditions come from the current request's parameters, and paging comes from the
        // bound Page.
        return datasourceService.findByPage(Condition.build(WebContext.getRequest()), page);
    }


    @ApiDoc(name = "保存数据源", body = true, params = @Param(name = "datasource", required = true))
    @Log(name = "数据源管理")
    @HasAuthorize(value = {"DATASORUCE:btnAdd", "DATASORUCE:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@RequestBody LfDatasource datasource) {
        datasourceService.save(datasource);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存数据源：[Id:%s,Name:%s]", datasource.getId(), datasource.getName())));
        return WebResult.success().putPOJO("datasource", datasource);
    }

    @ApiDoc(name = "删除数据源", params = @Param(name = "id", position = ParamPosition.PATH))
    @Log(name = "数据源管理")
    @HasAuthorize("DATASORUCE:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        datasourceService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除数据源：[Id:%s]", id)));
        return WebResult.success();
    }

    @ApiDoc(name = "执行sql，返回指定格式数据", body = true, params = {
            @Param(name = "type", description = "类型: html/json/xml", position = ParamPosition.PATH),
            @Param(name = "datasource", required = true)
    })
    @HasAuthorize(value = {"DATASORUCE:btnAdd", "DATASORUCE:btnEdit"}, logical = Logical.OR)
    @PostMapping("/exec/{type}")
    public JsonNode exec(@PathVariable String type, @RequestBody LfDatasource datasource) {
        // The check runs before getData, so a rejected command never reaches any database.
        if (this.isSelectSql(datasource.getSqlCmd())) {
            return WebResult.error("只允许执行查询操作");
        } else {
            ObjectNode result = WebResult.success();
            List<Map<String, Object>> data = this.getData(datasource);
            // Any other type still runs the query but returns only the success result, with no
            // data field.
            switch (type) {
                case "html":
                    result.put("html", DataTransform.toHTML(data));
                    break;
                case "json":
                    result.put("json", DataTransform.toJSON(data));
                    break;
                case "xml":
                    result.put("xml", DataTransform.toXML(data));
                    break;
            }
            return result;
        }
    }

    @ApiDoc(name = "执行sql，同时返回html、json、xml格式数据", body = true, params = @Param(name = "datasource", required = true))
    @HasAuthorize(value = {"DATASORUCE:btnAdd", "DATASORUCE:btnEdit"}, logical = Logical.OR)
    @PostMapping("/exec")
    public JsonNode exec(@RequestBody LfDatasource datasource) {
        if (this.isSelectSql(datasource.getSqlCmd())) {
            return WebResult.error("只允许执行查询操作");
        } else {
            // The rows are fetched once and rendered in all three formats.
            List<Map<String, Object>> data = this.getData(datasource);
            return WebResult.success()
                    .put("html", DataTransform.toHTML(data))
                    .put("json", DataTransform.toJSON(data))
                    .put("xml", DataTransform.toXML(data));
        }
    }
}
