/*
 * Exercises the SDK's API client end to end against a local HTTP server that echoes back the path,
 * query, Authorization header and X-Trace header of each request under /test/users. A nested
 * client mirrors a generated one: its builder yields the client, and each getUser overload builds
 * the same request and passes it to the synchronous or asynchronous invoke path. The server starts
 * once before all tests and its base URL is kept in a static field that the request builder reads,
 * so start must run before any request is built. The tests then check builder validation,
 * parameter placement, bearer-token handling and callback order.
 */
package com.bravara.cloud.api.sdk.core;

import com.bravara.cloud.api.sdk.core.enums.ParamPosition;
import com.bravara.cloud.api.sdk.core.exception.SdkClientException;
import com.bravara.cloud.api.sdk.core.model.ApiCallBack;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BaseApiClientTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static HttpServer server;
    private static String api;

    /**
     * An API client as the SDK generator shapes one: a builder subclass and one method per API.
     */
    static class UserApiClient extends BaseApiClient {
        UserApiClient(BuilderParams params) {
            super(params);
        }

        static Builder newBuilder() {
            return new Builder();
        }

        /**
         * The self-typed generic lets inherited setters such as appKey return Builder, and
         * build(params) is the hook that creates the concrete client.
         */
        static class Builder extends BaseApiClientBuilder<Builder, UserApiClient> {
            @Override
            protected UserApiClient build(BuilderParams params) {
                return new UserApiClient(params);
            }
        }

        /**
         * Builds a GET whose path holds a #stage# marker and an {id} placeholder; the tests expect
         * stage=test and id=7 to give /test/users/7. The id parameter is required, while X-Trace
         * and fields are optional, and the tests expect null optional values to be left out of the
         * request.
         */
        private static ApiRequest userRequest(String id, String trace, String fields) {
            ApiRequest request = new ApiRequest().method(HttpMethod.GET).path(api + "/#stage#/users/{id}");
            request.envParams().put("stage", "test");
            request.addParam("id", id, ParamPosition.PATH, true);
            request.addParam("X-Trace", trace, ParamPosition.HEADER, false);
            request.addParam("fields", fields, ParamPosition.QUERY, false);
            return request;
        }

        ApiResponse getUser(String id, String trace, String fields) {
            return syncInvoke(userRequest(id, trace, fields));
        }

        void getUser(String id, String trace, String fields, ApiCallBack callBack) {
            asyncInvoke(userRequest(id, trace, fields), callBack);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // The token comes from the authorization-server stand-in (stubs/uaa) on localhost:8215; this serves the API.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api = "http://localhost:" + server.getAddress().getPort();
        // The context matches any path that starts with /test/users. getQuery and getFirst return
        // null when the value is absent, and ObjectNode.put stores a null string as JSON null,
        // which the bare-request assertions check for.
        server.createContext("/test/users", exchange -> {
            ObjectNode echo = MAPPER.createObjectNode()
                    .put("path", exchange.getRequestURI().getPath())
                    .put("query", exchange.getRequestURI().getQuery())
                    .put("authorization", exchange.getRequestHeaders().getFirst("Authorization"))
                    .put("trace", exchange.getRequestHeaders().getFirst("X-Trace"));
            reply(exchange, 200, echo.toString());
        });
        server.start();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The body length must be known before the headers are sent. A positive length sends a
        // fixed-length body, whereas 0 would mean chunked, so the echo, which is never empty, goes
        // out as a fixed-length body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static UserApiClient client(String appSecret) {
        // Every client uses appKey gateway; the tests expect the secret gateway-secret to get a
        // token and the secret wrong to be refused with Invalid token.
        return UserApiClient.newBuilder().appKey("gateway").appSecret(appSecret).build();
    }

    @Test
    void builderRefusesEmptyKeyOrSecret() {
        assertThatThrownBy(() -> UserApiClient.newBuilder().appKey("").appSecret("s").build())
                .isInstanceOf(SdkClientException.class).hasMessage("AppKey or appSecret must not be null");
        // A missing appSecret is refused too; only the exception type is checked here.
        assertThatThrownBy(() -> UserApiClient.newBuilder().appKey("k").build()).isInstanceOf(SdkClientException.class);
    }

    @Test
    void syncInvokeSendsBearerTokenAndParams() throws IOException {
        ApiResponse response = client("gateway-secret").getUser("7", "t-1", "name");
        assertThat(response.getStatusCode()).isEqualTo(200);
        // The JDK server stores header names with only the first letter upper-cased, so
        // Content-Type arrives as Content-type and the lookup must use that spelling.
        assertThat(response.getHeaders()).containsEntry("Content-type", "application/json");
        JsonNode echo = MAPPER.readTree(response.getBody());
        assertThat(echo.get("path").asText()).isEqualTo("/test/users/7");
        assertThat(echo.get("query").asText()).isEqualTo("fields=name");
        // Only the prefix is checked, because the token itself is issued anew on each fetch.
        assertThat(echo.get("authorization").asText()).startsWith("Bearer ey");
        assertThat(echo.get("trace").asText()).isEqualTo("t-1");

        // Optional params left null are not sent.
        JsonNode bare = MAPPER.readTree(client("gateway-secret").getUser("8", null, null).getBody());
        assertThat(bare.get("query").isNull()).isTrue();
        assertThat(bare.get("trace").isNull()).isTrue();

        // A request with a body keeps its query parameters.
        ApiRequest post = new ApiRequest().method(HttpMethod.POST).path(api + "/test/users/9").body("{}".getBytes(StandardCharsets.UTF_8));
        post.addParam("fields", "name", ParamPosition.QUERY, false);
        assertThat(MAPPER.readTree(client("gateway-secret").syncInvoke(post).getBody()).get("query").asText()).isEqualTo("fields=name");
    }

    @Test
    void asyncInvokeReportsToCallBack() throws IOException {
        // Synchronized in case the callback runs on a thread other than the test's.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        ApiCallBack callBack = new ApiCallBack() {
            @Override
            public void onSuccess(ApiResponse response) {
                events.add(response);
            }

            @Override
            public void onFailure(Exception e) {
                events.add(e);
            }
        };
        // asyncInvoke returns once the callback has run.
        client("gateway-secret").getUser("7", "t-2", null, callBack);
        assertThat(events).hasSize(1);
        ApiResponse response = (ApiResponse) events.get(0);
        assertThat(MAPPER.readTree(response.getBody()).get("authorization").asText()).startsWith("Bearer ey");

        // A refused token: onFailure, then onSuccess with a 400 whose body is the error.
        events.clear();
        client("wrong").getUser("7", null, null, callBack);
        // Order matters: index 0 holds the failure and index 1 holds the 400 response that carries
        // the error body.
        assertThat(events).hasSize(2);
        assertThat(events.get(0)).isInstanceOf(SdkClientException.class);
        assertThat(((SdkClientException) events.get(0)).getMessage()).contains("Invalid token");
        ApiResponse failed = (ApiResponse) events.get(1);
        assertThat(failed.getStatusCode()).isEqualTo(400);
        assertThat(new String(failed.getBody(), StandardCharsets.UTF_8)).contains("Invalid token");
    }

    @Test
    void refusesNullRequiredParamAndBadToken() {
        assertThatThrownBy(() -> client("gateway-secret").getUser(null, "t", "f"))
                .isInstanceOf(SdkClientException.class).hasMessage("Param id is not nullable, please check your codes");
        // With the bad secret, the synchronous path throws the token error instead of returning a
        // response.
        assertThatThrownBy(() -> client("wrong").getUser("7", null, null))
                .isInstanceOf(SdkClientException.class).hasMessage("Invalid token");
    }
}
