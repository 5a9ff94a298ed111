/*
 * Provides CRUD for stored chart definitions and builds the rows a chart displays. data parses the
 * chart's JSON configs and runs each configured datasource's SQL with the caller's key-value
 * parameters. It tags every returned row with that datasource's x-axis column, and after each
 * datasource it keeps only rows whose x value also occurs in the newest result. The response
 * carries the charts settings, the datasource list and the merged rows. Save and delete pass a
 * message to LogUitls after the service call.
 */
package com.bravara.cloud.admin.web.controller.lf;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.domain.lf.LfChart;
import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.admin.service.lf.ILfDatasource;
import com.bravara.cloud.admin.service.lf.impl.LfChartsService;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jdbc.DataTransform;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/charts")
public class ChartsController {
    @Resource
    private LfChartsService chartsService;



    @Resource
    private ILfDatasource dataSourceService;

    @GetMapping("/{id}")
    public LfChart get(@PathVariable String id) {
        // Returns null for an unknown id instead of an error result.
        return (LfChart) chartsService.findById(id);
    }

    @HasAuthorize("CHART:btnView")
    @GetMapping
    public Page list(Page<LfChart> page) {
        // Filter conditions are built from the current request's parameters, and paging comes from
        // the bound Page.
        return chartsService.findByPage(Condition.build(WebContext.getRequest()), page);
    }


    @Log(name = "动态图表")
    @HasAuthorize(value = {"CHART:btnAdd", "CHART:btnEdit"}, logical = Logical.OR)
    @LimitSubmit
    @PostMapping
    public JsonNode save(@RequestBody LfChart lfCharts) {
        chartsService.save(lfCharts);
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存图表：[Id:%s,Name:%s]", lfCharts.getId(), lfCharts.getName())));
        return WebResult.success().putPOJO("chart", lfCharts);
    }

    @Log(name = "动态图表")
    @HasAuthorize("CHART:btnRemove")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        chartsService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除图表：[Id:%s]", id)));
        return WebResult.success();
    }

    @PostMapping("/{id}/data")
    public JsonNode data(@PathVariable String id, @RequestBody List<KeyValue> params) {
        LfChart chart = (LfChart) chartsService.findById(id);
        if (Objects.isNull(chart)) {
            return WebResult.error("图表ID不存在！");
        }
        // configs must be JSON with a datasource array whose entries each carry id and xAxis. The
        // charts node is passed back unchanged.
        JsonNode node = JSON.read(chart.getConfigs());
        JsonNode datasource = node.get("datasource");
        List<Map<String, Object>> dataList = new ArrayList<>();
        // Datasources can use different x-axis columns, so each row object records its own column.
        // Identity keys stop two rows with equal content from sharing one entry, as they would
        // with a content-hashed HashMap.
        Map<Map<String, Object>, String> rowAxis = new IdentityHashMap<>();
        for (int i = 0; i < datasource.size(); i++) {
            LfDatasource ds = (LfDatasource) dataSourceService.findById(datasource.get(i).get("id").asText());
            String sql;
            // Without parameters the SQL is merged with an empty map.
            if (CollectionUtils.isEmpty(params)) {
                sql = DataTransform.mergeSql(ds.getSqlCmd(), new HashMap<>());
            } else {
                // Entries with a blank key or a null value are skipped, and values are passed as
                // strings. Two entries with the same key make Collectors.toMap throw
                // IllegalStateException.
                sql = DataTransform.mergeSql(ds.getSqlCmd(),
                        params.stream()
                                .filter(keyValue -> StringUtils.hasText(keyValue.getKey()))
                                .filter(keyValue -> Objects.nonNull(keyValue.getValue()))
                                .collect(Collectors.toMap(KeyValue::getKey, v -> v.getValue().toString())));
            }
            List<Map<String, Object>> resultList = dataSourceService.execSql(ds.getDb(), sql);

            // Rows from earlier datasources stay in dataList and are filtered again in every later
            // pass.
            dataList.addAll(resultList);
            String xAxis = datasource.get(i).get("xAxis").asText();
            resultList.forEach(row -> rowAxis.put(row, xAxis));
            // Each row is compared, on its own x-axis column, with the x values of the datasource
            // just run. Example: source one returns x A and B, and source two returns B and C.
            // After the second pass the kept rows are one's B plus two's B and C, because one's A
            // has no match.
            dataList = dataList.stream().filter(data -> resultList.stream().map(v -> v.get(xAxis).toString()).collect(Collectors.toList()).contains(data.get(rowAxis.get(data)).toString())).collect(Collectors.toList());
        }

        // The response holds the parsed nodes, not the raw configs string.
        return WebResult.success().putPOJO("charts", node.get("charts"))
                .putPOJO("datasource", datasource)
                .putPOJO("data", dataList);
    }
}
