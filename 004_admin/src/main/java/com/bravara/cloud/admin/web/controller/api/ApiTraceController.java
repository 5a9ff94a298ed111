/*
 * Read-only endpoints for trace data. findByApi queries the trace client for traces tagged with
 * one API id, optionally narrowed by an extra query, and turns the JSON array of traces into a
 * list of span lists. findByDs builds data-source parameters from the request, delegates to
 * DataSourceController.data, and returns the rows as one server-sent event.
 */
package com.bravara.cloud.admin.web.controller.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.domain.lf.LfDatasourceParams;
import com.bravara.cloud.admin.web.controller.lf.DataSourceController;
import com.bravara.cloud.dto.trace.SpanDTO;
import com.bravara.cloud.dto.trace.TraceDTO;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.remote.trace.ZipkinClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.TEXT_EVENT_STREAM_VALUE;
import static org.springframework.util.StringUtils.hasText;

@RestController
@RequestMapping("/api/v1/apis/trace")
public class ApiTraceController {
    /**
     * This is the fallback service name when the property is absent; the value may still be
     * overridden at runtime by system config in findByApi.
     */
    @Value("${server.gateway.host:cloud-gateway}")
    private String gatewayService;
    @Resource
    private ZipkinClient zipkinClient;
    @Resource
    private DataSourceController dataSourceController;

    /**
     * 查询Api的跨链路追踪数据
     */
    @GetMapping("/{apiId}")
    public List<List<SpanDTO>> findByApi(@PathVariable String apiId, TraceDTO trace, String query) {
        // When no service name is given, the value comes from the system config key, with the
        // injected gateway name as its default.
        if (StringUtils.isEmpty(trace.getServiceName())) {
            trace.setServiceName(SystemConfigHelper.get("gateway.service.name.keyword", gatewayService));
        }
        // The apiId filter is always present, and an extra query is joined with " and ". For
        // example, apiId "42" with query "error=true" gives "apiId=42 and error=true".
        String annotationQuery = "apiId=" + apiId;
        if (StringUtils.hasText(query)) {
            annotationQuery += " and " + query;
        }

        JsonNode tree = JSON.read(zipkinClient.traces(
                trace.getServiceName(),
                trace.getSpanName(),
                annotationQuery,
                trace.getMinDuration(),
                trace.getMaxDuration(),
                trace.getEndTs(),
                trace.getLookback(),
                trace.getLimit()
        ));
        // The response is an array of traces, each an array of spans. Every element is
        // re-serialized and parsed into a List<SpanDTO>, and null elements are skipped.
        return IntStream.range(0, tree.size()).mapToObj(tree::get)
                .filter(Objects::nonNull)
                .map(node -> JSON.json2list(node.toString(), SpanDTO.class))
                .collect(Collectors.toList());
    }

    /**
     * 查询历史数据
     */
    @GetMapping(value = "/history/{id}", produces = TEXT_EVENT_STREAM_VALUE)
    public String findByDs(@PathVariable String id, String start, String limit, Long startTime, Long endTime) {
        // nowDate, the current UTC time, is always sent. start, limit, startTime and endTime are
        // added only when present, and the two Long times are turned into strings.
        List<LfDatasourceParams> params = new ArrayList<>();
        params.add(new LfDatasourceParams().setField("nowDate").setDefaultValue(DateKit.nowUTC()));
        if (hasText(start)) {
            params.add(new LfDatasourceParams().setField("start").setDefaultValue(start));
        }
        if (hasText(limit)) {
            params.add(new LfDatasourceParams().setField("limit").setDefaultValue(limit));
        }
        if (Objects.nonNull(startTime)) {
            params.add(new LfDatasourceParams().setField("startTime").setDefaultValue(String.valueOf(startTime)));
        }
        if (Objects.nonNull(endTime)) {
            params.add(new LfDatasourceParams().setField("endTime").setDefaultValue(String.valueOf(endTime)));
        }
        List<Map<String, Object>> spans = dataSourceController.data(id, params);

        // A non-empty result is framed as one SSE event, "data:" followed by the JSON and a blank
        // line. An empty result returns an empty string, so no event is emitted.
        return spans.size() > 0 ? "data:" + JSON.obj2json(spans) + "\n\n" : "";
    }
}
