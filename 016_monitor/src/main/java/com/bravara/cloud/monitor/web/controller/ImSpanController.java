/*
 * REST endpoints over ImSpan documents in Elasticsearch: a count, a paged search, an update from
 * the request body, and a delete by id. Count and search both build a bool query in which each
 * supplied filter adds a must clause, so all given filters must match. Count accepts topic,
 * recipient, status and a time range, and the search also accepts sender and a content keyword.
 * Delete also records the removed id for the @Log annotation.
 */
package com.bravara.cloud.monitor.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.monitor.domain.ImSpan;
import com.bravara.cloud.monitor.dto.SpanPage;
import com.bravara.cloud.monitor.service.ImSpanService;

import java.util.Objects;

import javax.annotation.Resource;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 全链路消息监控
 */
@AutoApi("监控服务")
@RestController
@RequestMapping("/api/v1/im/messages")
public class ImSpanController {
    @Resource
    private ImSpanService imSpanService;

    @ApiDoc(name = "统计消息总数", params = @Param(name = "page"))
    @GetMapping("/count")
    public long count(SpanPage page) {
        // A bool query with no must clauses matches every document, so a request with no filters
        // counts all spans.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (StringUtils.hasText(page.getTopic())) {
            // The split uses limit -1, so trailing empty segments are kept; for example, "a,b,"
            // gives ["a","b",""]. A document matches if its topic equals any of the values.
            query.must(QueryBuilders.termsQuery("topic", page.getTopic().split(",", -1)));
        }
        if (StringUtils.hasText(page.getTo())) {
            // Term queries compare the exact stored value, with no analysis of the input.
            query.must(QueryBuilders.termQuery("to", page.getTo()));
        }

        if (Objects.nonNull(page.getStatus())) {
            query.must(QueryBuilders.termQuery("status", page.getStatus()));
        }
        if (Objects.nonNull(page.getStartTime())) {
            // The time bounds are inclusive (gte/lte) and added as separate clauses. Both together
            // form a window, and either one alone leaves the range open on the other side.
            query.must(QueryBuilders.rangeQuery("timestamp").gte(page.getStartTime()));
        }
        if (Objects.nonNull(page.getEndTime())) {
            query.must(QueryBuilders.rangeQuery("timestamp").lte(page.getEndTime()));
        }
        return imSpanService.count(query);
    }

    @ApiDoc(name = "消息分页列表", params = @Param(name = "page"))
    @GetMapping
    public Page<ImSpan> findByPage(SpanPage page) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (StringUtils.hasText(page.getTopic())) {
            query.must(QueryBuilders.termsQuery("topic", page.getTopic().split(",", -1)));
        }
        if (StringUtils.hasText(page.getFrom())) {
            query.must(QueryBuilders.termQuery("from", page.getFrom()));
        }
        if (StringUtils.hasText(page.getTo())) {
            query.must(QueryBuilders.termQuery("to", page.getTo()));
        }

        if (StringUtils.hasText(page.getKeyword())) {
            // The keyword is wrapped in * on both sides to match anywhere in the content. Any * or
            // ? inside the keyword also acts as a wildcard.
            query.must(QueryBuilders.wildcardQuery("content", "*" + page.getKeyword() + "*"));
        }
        if (Objects.nonNull(page.getStatus())) {
            query.must(QueryBuilders.termQuery("status", page.getStatus()));
        }
        if (Objects.nonNull(page.getStartTime())) {
            query.must(QueryBuilders.rangeQuery("timestamp").gte(page.getStartTime()));
        }
        if (Objects.nonNull(page.getEndTime())) {
            query.must(QueryBuilders.rangeQuery("timestamp").lte(page.getEndTime()));
        }
        // Paging and sorting come from the same SpanPage that carries the filters.
        return imSpanService.findByPage(query, page);
    }

    @PutMapping
    public JsonNode update(@RequestBody ImSpan span) {
        // The request body is passed straight to save, and the response is a generic success node.
        imSpanService.save(span);
        return WebResult.success();
    }

    @Log(name = "消息管理")
    @DeleteMapping("/{id}")
    public JsonNode delete(@PathVariable String id) {
        imSpanService.delete(id);
        // The delete runs first, then an info message with the id is put as arguments for the @Log
        // annotation on this method.
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除消息：[Id:%s]", id)));
        return WebResult.success();
    }
}
