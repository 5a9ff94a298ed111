/*
 * Serves a paged search over system log records kept in Elasticsearch: optional time and keyword
 * filters become a bool query that also drops records whose module is either of two fixed values.
 * LogService then runs the query over an index pattern and fills the given page.
 */
package com.bravara.cloud.monitor.web.controller;

import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.monitor.domain.Log;
import com.bravara.cloud.monitor.service.LogService;

import javax.annotation.Resource;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.NativeSearchQueryBuilder;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 监控系统日志
 */
@AutoApi("监控服务")
@RestController
@RequestMapping("/api/v1/log")
public class LogController {

    @Resource
    private LogService logService;

    @ApiDoc(name = "系统日志分页列表",
            body = true,
            params = {
                    @Param(name = "page"),
                    @Param(name = "startTime", description = "开始时间戳"),
                    @Param(name = "endTime", description = "结束时间戳"),
                    @Param(name = "keyword", description = "查询关键字")
            })
    @GetMapping
    public Page<Log> list(Page<Log> page, String startTime, String endTime, String keyword) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // This exclusion always applies, even when every other parameter is empty.
        query.mustNot(QueryBuilders.termsQuery("module", "退出系统", "系统登录"));
        // Null or blank bounds add no clause. Bounds are inclusive and passed unparsed, so
        // startTime=100, endTime=200 keeps timestamps 100 through 200.
        if (StringUtils.hasText(startTime)) {
            query.must(QueryBuilders.rangeQuery("timestamp").gte(startTime));
        }
        if (StringUtils.hasText(endTime)) {
            query.must(QueryBuilders.rangeQuery("timestamp").lte(endTime));
        }
        // The nested bool sits under must, so at least one should clause has to match: module
        // equal to the whole keyword, or content containing it anywhere.
        if (StringUtils.hasText(keyword)) {
            query.must(QueryBuilders.boolQuery()
                    .should(QueryBuilders.termQuery("module", keyword))
                    .should(QueryBuilders.wildcardQuery("content", "*" + keyword + "*")));
        }

        // The wildcard index name searches every index whose name starts with the prefix.
        return logService.findByPage(new NativeSearchQueryBuilder()
                .withQuery(query)
                .build(), page, IndexCoordinates.of("system:log:*"));
    }
}
