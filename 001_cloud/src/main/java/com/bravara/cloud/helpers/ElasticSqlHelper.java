/*
 * Runs an SQL query against an Elasticsearch HTTP endpoint and reduces the JSON reply to results.
 * The SQL is POSTed as the request body through the shared OKHttpClient. Error replies become
 * ServiceException, aggregations are returned unchanged, and otherwise each search hit's fields or
 * _source is collected into a JSON array.
 */
package com.bravara.cloud.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.json.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

/**
 * ElasticSearch sql查询助手
 *
 */
public class ElasticSqlHelper {
    private static final Logger log = LoggerFactory.getLogger(ElasticSqlHelper.class);

    public static JsonNode query(String uri, String sql, Map<String, String> headers) {
        // 合并属性
        headers = Objects.nonNull(headers) ? headers : new HashMap<>();
        headers.put("Content-Type", "application/json");
        try {
            JsonNode result = OKHttpClient.getInstance()
                    .invoke(new ClientRequest()
                            .method(HttpMethod.POST)
                            .headers(headers)
                            .path(uri)
                            .body(sql.getBytes(StandardCharsets.UTF_8))
                    ).getJsonNode();

            // A reply whose code field is not 200 fails with its message field, or with the whole
            // reply text when there is none.
            if (result.has("code") && result.get("code").asInt() != HttpStatus.OK.value())
                throw new ServiceException(result.has("message") ? result.get("message").asText() : result.toString());

            // An error object fails with its reason text.
            if (result.has("error"))
                throw new ServiceException(result.get("error").get("reason").asText());

            if (result.has("code") && result.get("code").asInt() != HttpStatus.OK.value())
                throw new ServiceException(result.has("message") ? result.get("message").asText() : result.toString());

            // Aggregation queries return the aggregations node itself, not an array.
            if (result.has("aggregations"))
                return result.get("aggregations");

            ArrayNode arrayNode = JSON.JSONArray();
            // Example: hits [{"_source":{"a":1}},{"fields":{"b":[2]}}] become [{"a":1},{"b":[2]}];
            // fields wins when a hit has both.
            result.get("hits").get("hits").forEach(node ->
                    arrayNode.add(node.has("fields") ? node.get("fields") : node.get("_source"))
            );
            return arrayNode;
        } catch (Exception e) {
            log.debug(uri + "?sql=" + sql, e);
            // The ServiceExceptions thrown above are also caught here and rethrown with the same
            // message; the fallback text covers exceptions that have no message.
            throw new ServiceException(StringUtils.hasText(e.getMessage()) ? e.getMessage() : "ElasticSearch Service Unavailable");
        }
    }
}
