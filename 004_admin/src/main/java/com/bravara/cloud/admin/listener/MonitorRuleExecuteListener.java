/*
 * Reacts to a monitor-rule refresh event by pulling recent gateway server spans from the Zipkin
 * span index in Elasticsearch and emitting an API log message for each span that has an apiId tag.
 * onApplicationEvent first checks that the solution's rules are all trace checks. Only then does
 * esAnalysis build an SQL query over the current day's index, run it against the configured
 * Elasticsearch source and send one ApiLogDTO per matching span on the API log stream.
 */
package com.bravara.cloud.admin.listener;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.admin.dto.api.ZipkinSpan;
import com.bravara.cloud.admin.service.lf.ILfDatabase;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.helpers.ElasticSqlHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.AuthUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Desc：监控规则执行参数刷新监听
 */
@Component
public class MonitorRuleExecuteListener {
    private static final Logger log = LoggerFactory.getLogger(MonitorRuleExecuteListener.class);

    /**
     * Default gateway service name, passed as the fallback to SystemConfigHelper.get for the
     * gateway.service.name setting used in the query.
     */
    @Value("${server.gateway.host}")
    private String gatewayService;
    @Resource
    private ILfDatabase databaseService;

    @EventListener(classes = CloudBusEvent.class)
    public void onApplicationEvent(CloudBusEvent event) {
        // Only events carrying a BaseMonitorSolution under MONITOR_RULE_REFRESH get past here; any
        // other payload, or none at all, is ignored.
        Optional.ofNullable(event.getObject(EventType.MONITOR_RULE_REFRESH))
                .filter(object -> object instanceof BaseMonitorSolution)
                .map(object -> (BaseMonitorSolution) object)
                .ifPresent(solution -> {
                    log.debug(">>>>>> API monitoring rule scan event message received of {}", solution.getId());
                    Condition condition = solution.getCondition();
                    // 监控规则中存在并且全部是链路监控条件
                    if (CollectionUtils.isNotEmpty(condition.getGroups()) &&
                            condition.getGroups()
                                    .stream()
                                    .filter(ruleGroup -> CollectionUtils.isNotEmpty(ruleGroup.getRules()))
                                    .map(RuleGroup::getRules)
                                    .flatMap(Collection::stream)
                                    .allMatch(rule -> rule.getProperty().equals("trace") && rule.getOp().equals(Rule.Operator.ISTRUE))) {
                        // 收集API日志
                        esAnalysis();
                    }
                });
    }

    private void esAnalysis() {
        log.debug(">>>>>> 日志定时器执行Elasticsearch日志扫描任务");
        // Zipkin索引
        String indexName = "zipkin:span-" + new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd");
        Date now = new Date();
        long startTime = DateKit.getBeforeOf(now, 1, 5).getTime();
        long endTime = new DateTime(now).getMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ")
                .append(indexName)
                .append(" where localEndpoint.serviceName.keyword = '")
                .append(SystemConfigHelper.get("gateway.service.name", gatewayService))
                .append("'")
                .append(" and kind.keyword = 'SERVER'")
                .append(" and name.keyword not like '%/api/v1/apis/trace/history/%'")
                .append(" and timestamp >= '")
                .append(startTime * 1000L)
                .append("'")
                .append(" and timestamp <= '")
                .append(endTime * 1000L)
                .append("'");
        // Newest spans come first, which is also the order in which the log messages are sent.
        sb.append(" order by timestamp desc");

        // 数据库数据源连接信息
        LfDatabase db = (LfDatabase) databaseService.findOne(com.bravara.cloud.data.jpa.specification.bean.Condition.build()
                .eq("type", "elasticsearch"));
        // The URL comes from the LfDatabase entry whose type is elasticsearch. The query is sent
        // with the current Basic auth header.
        JsonNode result = ElasticSqlHelper.query(db.getUrl(), sb.toString(), AuthUtils.getBasicAuthHeader());
        log.debug("{} elasticsearch result size: {}", DateKit.now(), result.size());

        // Each hit is mapped to ZipkinSpan; a hit that maps to null or lacks an apiId tag produces
        // no message.
        result.forEach(node ->
                // 转换Pojo
                Optional.ofNullable(JSON.object2pojo(node, ZipkinSpan.class))
                        // 存在ApiId
                        .filter(span -> span.getTags().containsKey("apiId"))
                        .ifPresent(span ->
                                {
                                    // Api Log 消息
                                    ApiLogDTO apiLogDTO = new ApiLogDTO()
                                            .setTraceId(span.getTraceId())
                                            .setKind(span.getKind())
                                            .setDuration(span.getDuration())
                                            .setApiId((String) span.getTags().get("apiId"))
                                            .setHttpMethod(HttpMethod.valueOf((String) span.getTags().get("http.method")))
                                            .setPath((String) span.getTags().get("http.path"))
                                            .setSuccess(!span.getTags().containsKey("error"))
                                            .setMessage((String) span.getTags().getOrDefault("message", null))
                                            .setStatus(LogStatus.CONFIRMED);

                                    // 输出Api日志消息
                                    ApplicationComponents.getApiLogStreamClient().apiLogStreamOutput().send(apiLogDTO.toMessage());
                                }
                        )
        );
    }
}
