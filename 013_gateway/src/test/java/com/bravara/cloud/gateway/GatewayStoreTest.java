/*
 * Runs the gateway with the mysql profile and checks, through JdbcTemplate, the rows written for
 * published APIs and how messages on the group, Hystrix and strategy exchanges rewrite them; each
 * check is then backed by a routed call showing the gateway follows the stored data. Message
 * effects are asynchronous, so the tests await the expected row before calling. The RPC registry
 * is switched off in this context.
 */
package com.bravara.cloud.gateway;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.kit.KeyValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Profile mysql: the gateway keeps the published APIs in its own tables (database bravara_gateway), and the group,
 * Hystrix and strategy messages of the admin console change them.
 */
@ActiveProfiles("mysql")
@TestPropertySource(properties = "rpc.registry.zookeeper=false") // the RPC provider is GatewayJobsTest's
class GatewayStoreTest extends GatewayTestBase {
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Reads the one row for the API's sn and stage; queryForMap throws if there is none or more
     * than one.
     */
    private Map<String, Object> row(BaseApi api) {
        return jdbc.queryForMap("select id, group_qps, params, strategy_id, hystrix_id from api where sn = ? and stage = ?",
                api.getSn(), api.getStage().name());
    }

    /** What the admin console sends on a group, Hystrix or strategy stream (their exchanges). */
    private void message(String destination, Object payload) {
        // The exchange and routing key are both the destination name; the payload is serialized
        // with the shared mapper and marked as JSON.
        rabbit.send(destination, destination, MessageBuilder.withBody(JSON.valueToTree(payload).toString().getBytes(StandardCharsets.UTF_8))
                .setContentType(MessageProperties.CONTENT_TYPE_JSON).build());
    }

    @Test
    void routeMessagesStoreTheApiWithItsRoutesAndStrategy() {
        BaseApi api = api("/stored/{id}", backendUrl + "/echo/{id}");
        // Strategy s1 allows two calls per API, and its id is what the row stores.
        api.setGroupId(RUN + "-sg").setBaseStrategy(new BaseStrategy().setApiLimit(2L).setId(RUN + "-s1"));
        api.setBaseHystrix(new BaseHystrix().setId(RUN + "-h1"));
        publish(ApiEventMessage.Type.UPDATE, api);
        Map<String, Object> row = row(api);
        assertEquals(RUN + "-s1", row.get("strategy_id"));
        assertEquals(RUN + "-h1", row.get("hystrix_id"));
        String path = "/" + RUN + "/stored/";
        // routed from the stored row: its route and its strategy's limit
        assertEquals("/echo/1", get(path + 1).getBody().get("path").asText());
        assertEquals(200, get(path + 2).getStatusCodeValue());
        assertEquals(429, get(path + 3).getStatusCodeValue());

        // an update replaces the stored routes
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/new/{id}");
        // The update drops the strategy; the row keeps its id, so it is rewritten in place and
        // api_route holds only the new URL.
        publish(ApiEventMessage.Type.UPDATE, api.setBaseStrategy(null));
        assertEquals(row.get("id"), row(api).get("id"));
        assertEquals(Collections.singletonList(backendUrl + "/echo/new/{id}"),
                jdbc.queryForList("select url from api_route where api_id = ?", String.class, row.get("id")));
        assertEquals("/echo/new/4", get(path + 4).getBody().get("path").asText());

        publish(ApiEventMessage.Type.REMOVE, api);
        // REMOVE deletes the row outright and routing answers 404.
        assertEquals(0, jdbc.queryForObject("select count(*) from api where sn = ?", Integer.class, api.getSn()));
        assertEquals(404, get(path + 5).getStatusCodeValue());
    }

    @Test
    void groupHystrixAndStrategyMessagesUpdateTheStoredApis() {
        BaseApi api = api("/grouped", backendUrl + "/#dir#/x");
        KeyValue echo = new KeyValue();
        echo.setKey("dir");
        echo.setValue("echo");
        // The API's own param fills #dir# with echo, giving /echo/x.
        api.setGroupId(RUN + "-g").setParams(Collections.singletonList(echo));
        publish(ApiEventMessage.Type.UPDATE, api);
        String path = "/" + RUN + "/grouped";
        assertEquals("/echo/x", get(path).getBody().get("path").asText());

        // the group's parameters and QPS reach every API of the group
        ObjectNode group = JSON.createObjectNode().put("type", "UPDATE");
        // A group UPDATE carries the groupId, stage, QPS and params applied to every API of that
        // group.
        group.putObject("api").put("groupId", RUN + "-g").put("stage", "RELEASE").put("groupQps", 100)
                .putArray("params").addObject().put("key", "dir").put("value", "moved");
        message("bravara-api-group", group);
        // Awaits the stored QPS, since the message is handled asynchronously.
        await(() -> row(api).get("group_qps"), qps -> Long.valueOf(100).equals(qps), 30);
        // The group's dir=moved now fills #dir#, taking the place of the API's echo.
        assertEquals("/moved/x", get(path).getBody().get("path").asText());

        // Hystrix and strategy settings are bound to the APIs they list, by sn and stage
        JsonNode listed = JSON.createArrayNode().add(JSON.createObjectNode().put("sn", api.getSn()).put("stage", "RELEASE"));
        // Both messages list the API by sn and stage, binding it to hystrix h2 and strategy s2.
        message("bravara-api-hystrix", JSON.createObjectNode().put("id", RUN + "-h2").put("executionTimeoutInMilliseconds", 700)
                .set("baseApis", listed));
        message("bravara-api-strategy", JSON.createObjectNode().put("id", RUN + "-s2").put("apiLimit", 1)
                .set("baseApis", listed));
        await(() -> row(api), row -> (RUN + "-h2").equals(row.get("hystrix_id")) && (RUN + "-s2").equals(row.get("strategy_id")), 30);
        assertEquals(700, jdbc.queryForObject("select execution_timeout_in_milliseconds from hystrix where id = ?", Integer.class, RUN + "-h2"));
        // Under this profile the actuator keys APIs by the stored row id, not by sn.
        JsonNode listedApi = await(() -> get("/actuator/apis").getBody().path(row(api).get("id").toString()),
                node -> node.path("baseStrategy").path("id").asText().equals(RUN + "-s2"), 30);
        assertEquals(RUN + "-h2", listedApi.get("baseHystrix").get("id").asText());
        assertEquals(200, get(path).getStatusCodeValue());
        // Strategy s2's apiLimit of 1: the first call passes, the second gets 429.
        assertEquals(429, get(path).getStatusCodeValue());

        // removing the group clears its settings
        ObjectNode removed = JSON.createObjectNode().put("type", "REMOVE");
        removed.putObject("api").put("groupId", RUN + "-g");
        message("bravara-api-group", removed);
        // A group REMOVE resets the stored QPS to 0 and clears the params.
        await(() -> row(api).get("group_qps"), qps -> Long.valueOf(0).equals(qps), 30);
        assertNull(row(api).get("params"));
        // Removes the API so its row does not outlive the test.
        publish(ApiEventMessage.Type.REMOVE, api);
    }
}
