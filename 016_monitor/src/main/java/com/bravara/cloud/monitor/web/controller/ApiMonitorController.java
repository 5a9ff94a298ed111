/*
 * Monitoring endpoints backed by Consul and by zipkin span indices. They list registered services
 * carrying the configured discovery tag, page API call spans, and count success and error spans
 * per time bucket. buildCondition builds the shared from/where text, and each query is sent
 * through ElasticSqlHelper to the configured SQL URL with the basic-auth header. User strings pass
 * through escape, and the order field must pass the isFieldName check before it is placed in the
 * SQL.
 */
package com.bravara.cloud.monitor.web.controller;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.Service;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.helpers.ElasticSqlHelper;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.monitor.dto.ApiMonitorPage;
import com.bravara.cloud.security.AuthUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 监控
 */
@AutoApi("监控服务")
@RestController
@RequestMapping("/api/v1/monitor")
public class ApiMonitorController {
    private static final Logger log = LoggerFactory.getLogger(ApiMonitorController.class);
    /**
     * Accepted order-by identifiers start with a letter or underscore, followed by letters,
     * digits, underscores or dots. For example, localEndpoint.serviceName matches, but "duration
     * desc" does not because of the space.
     */
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    /**
     * Compared with contains against each service's tag list, so it must equal one whole tag.
     */
    @Value("${spring.cloud.consul.discovery.tags}")
    private String tags;
    @Value("${server.gateway.host:cloud-gateway}")
    private String gatewayService;
    @Value("${spring.data.elasticsearch.sql-url}")
    private String esSqlUrl;
    @Resource
    private ConsulClient consulClient;

    @ApiDoc(name = "注册服务列表")
    @GetMapping("/services")
    public List<String> services() {
        // Reads the local agent's registrations. The names are collected without de-duplication,
        // so two registrations of one service name yield that name twice.
        return consulClient.getAgentServices().getValue().values().stream()
                .filter(healthService -> healthService.getTags().contains(tags))
                .map(Service::getService)
                .collect(Collectors.toList());
    }

    @ApiDoc(name = "对API的调用量、响应时间维度进行统计", params = @Param(name = "page"))
    @GetMapping("/apis")
    public ApiMonitorPage findByPage(ApiMonitorPage page) {
        // The count query uses the condition before ordering and limit are appended, so the total
        // covers every matching span, not just one page.
        StringBuilder sb = buildCondition(page);
        String totalSql = "select count(*) as count" + sb;
        log.debug(">>> total sql: {}", totalSql);
        // The count is read from the response path count.value.
        page.setTotalElements(ElasticSqlHelper.query(esSqlUrl, totalSql, AuthUtils.getBasicAuthHeader()).get("count").get("value").asLong());
        // An order field that is not a plain identifier is ignored. Any direction other than
        // "desc" (case-insensitive) becomes asc.
        if (isFieldName(page.getOrderField())) {
            sb.append(" order by ").
                    append(page.getOrderField()).
                    append(" ").
                    append("desc".equalsIgnoreCase(page.getOrderDirection()) ? "desc" : "asc");
        }
        // Offset is (pageNumber - 1) * pageSize, with page numbers starting at 1. For example,
        // page 3 with size 20 gives " limit 40, 20".
        sb.append(" limit ").
                append((page.getPageNumber() - 1) * page.getPageSize()).
                append(", ").
                append(page.getPageSize());
        String sql = "select name, localEndpoint.serviceName, duration, tags, timestamp" + sb.toString();
        log.debug(">>> sql: {}", sql);
        List<Map<String, Object>> result = new ArrayList<>();
        // Each result node is converted to a map, and the list becomes the page's data.
        ElasticSqlHelper.query(esSqlUrl, sql, AuthUtils.getBasicAuthHeader())
                .forEach(node -> result.add(JSON.object2Map(node)));
        page.setData(result);
        return page;
    }

    @ApiDoc(name = "对API的调用量、错误分布维度进行统计", params = @Param(name = "page"))
    @GetMapping("/apis/statistics")
    public List<Map> statistics(ApiMonitorPage page) {
        // setStatus changes the same page object and returns it. The status sent by the client is
        // replaced, and after these two calls the page's status is "error".
        StringBuilder sb = buildCondition(page.setStatus("success"));
        List<Map> successes = countForCondition(esSqlUrl, sb.toString(), page.getPattern());
        sb = buildCondition(page.setStatus("error"));
        List<Map> errors = countForCondition(esSqlUrl, sb.toString(), page.getPattern());

        List<Map> result = new ArrayList<>();
        // Success buckets are added first with zero failures and a success rate of 1.
        for (Map success : successes) {
            Map<String, Object> map = new HashMap<>();
            map.put("日期", success.get("key"));
            map.put("失败", 0);
            map.put("成功", success.get("doc_count"));
            map.put("成功率", 1);
            result.add(map);
        }

        for (Map error : errors) {
            String key = (String) error.get("key");
            // doc_count is read through toString, so numeric node types of any kind parse to a
            // Long.
            Long errorCount = Long.valueOf(error.get("doc_count").toString());
            boolean tag = false;
            for (Map item : result) {
                // An error bucket merges into the row whose date key is equal. The key is cast to
                // String, so it must be a string bucket key.
                if (item.get("日期").equals(key)) {
                    tag = true;
                    BigDecimal success = new BigDecimal(Long.valueOf(item.get("成功").toString()));
                    BigDecimal total = new BigDecimal(errorCount).add(success);
                    item.put("失败", errorCount);
                    // Divides to scale 2 with rounding mode 4, which is BigDecimal half-up. For
                    // example, 3 successes and 1 error give 3/4 = 0.75, and 2 successes and 1
                    // error give 0.67.
                    item.put("成功率", success.divide(total, 2, 4));
                }
            }

            // A bucket with errors but no successes gets its own row with a rate of 0.
            if (!tag) {
                Map<String, Object> map = new HashMap<>();
                map.put("日期", key);
                map.put("失败", errorCount);
                map.put("成功", 0);
                map.put("成功率", 0);
                result.add(map);
            }
        }
        // Rows are sorted by the string form of the date key, which is chronological only when the
        // pattern sorts lexically.
        return result.stream().sorted(Comparator.comparing(l -> l.get("日期").toString())).collect(Collectors.toList());
    }

    private List<Map> countForCondition(String url, String condition, String pattern) {
        // The timestamp is divided by 1000 and 16 * 60 * 60 * 1000 (57,600,000) is added before
        // formatting with the caller's pattern. The spans are then grouped by that formatted text,
        // and the buckets, each with key and doc_count, are read from count.buckets.
        String totalSql = "select date_format(timestamp / 1000 + 16 * 60 * 60 * 1000, '" + escape(pattern) + "') as count" + condition + " group by count";
        log.debug(">>> total sql: {}", totalSql);
        return JSON.json2list(ElasticSqlHelper.query(url, totalSql, AuthUtils.getBasicAuthHeader()).get("count").get("buckets").toString(), Map.class);
    }

    private StringBuilder buildCondition(ApiMonitorPage page) {
        StringBuilder sb = new StringBuilder();
        // Searches every index matching zipkin:span-*. The always-true 1=1 lets each optional
        // filter start with " and".
        sb.append(" from zipkin:span-* where 1=1");

        if (StringUtils.hasText(page.getServiceName()))
            sb.append(" and localEndpoint.serviceName='").append(escape(page.getServiceName())).append("'");

        // ApiId
        if (StringUtils.hasText(page.getApiId()))
            sb.append(" and _q='apiId=").append(escape(page.getApiId())).append("'");
        else {
            // Without an apiId, a _q clause with the bare text apiId is added instead of a keyed
            // one.
            sb.append(" and _q='apiId'");
        }

        if (StringUtils.hasText(page.getPath())) {
            // The path is matched in either of two forms, http.path=<value> or path=<value>.
            sb.append(" and (_q='http.path=")
                    .append(escape(page.getPath()))
                    .append("' or _q='path=")
                    .append(escape(page.getPath()))
                    .append("')");
        }
        if (StringUtils.hasText(page.getStatus())) {
            // Any status other than "error" (case-insensitive) is sent as "success".
            sb.append(" and _q='").append("error".equalsIgnoreCase(page.getStatus()) ? "error" : "success").append("'");
        }
        if (Objects.nonNull(page.getStartTime())) {
            // Start and end times are multiplied by 1000 before comparison; for example, 5 becomes
            // 5000.
            sb.append(" and timestamp>='").append(page.getStartTime() * 1000L).append("'");
        }
        if (Objects.nonNull(page.getEndTime())) {
            sb.append(" and timestamp<='").append(page.getEndTime() * 1000L).append("'");
        }
        return sb;
    }

    /**
     * 去除单引号，防止值跳出SQL字符串字面量
     */
    private static String escape(String value) {
        // Single quotes are removed, not escaped; for example, O'Brien becomes OBrien. null is
        // returned as null.
        return value == null ? null : value.replace("'", "");
    }

    private static boolean isFieldName(String value) {
        // A null field name returns false, so no order clause is added.
        return value != null && FIELD_NAME.matcher(value).matches();
    }
}
