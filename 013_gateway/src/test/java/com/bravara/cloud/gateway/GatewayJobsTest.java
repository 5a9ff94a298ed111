/*
 * Exercises the running gateway end to end: each test builds a BaseApi with the GatewayTestBase
 * helpers, publishes it as an ApiEventMessage, then calls it over HTTP and checks status codes and
 * JSON bodies. Before any test, the account service jar is launched as a child JVM on a free port,
 * and it is destroyed after all tests; the first login call waits for it to come up and be
 * reachable through Consul. Paths, group ids and client ids carry the RUN prefix, so the shared
 * Redis hashes, queues, Consul agent and authorization server hold this run's entries apart.
 */
package com.bravara.cloud.gateway;

import com.bravara.cloud.api.sdk.core.BaseApiClient;
import com.bravara.cloud.api.sdk.core.BaseApiClientBuilder;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.service.api.IApiRoute;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The gateway's jobs over HTTP (APIs read from the Redis hashes). Backends: the account service (its jar, started
 * here as a separate process, found through Consul) and the HTTP backend of GatewayTestBase.
 */
class GatewayJobsTest extends GatewayTestBase {
    static Process account;

    /**
     * Consul agent client, used to register a service with a TTL check that is never passed.
     */
    @Autowired
    ConsulClient consul;
    /**
     * Proxy of the gateway's IApiRoute provider, used to apply an ApiEventMessage by a direct
     * call.
     */
    @RpcReference
    IApiRoute apiRoute;

    @BeforeAll
    static void accountService() throws IOException {
        // The path is relative to the working directory, so the test must run from the gateway
        // module for ../003_account to resolve.
        File jar = new File("../003_account/target/bravara-account.jar");
        assertTrue(jar.exists(), "build the account module first: " + jar.getAbsolutePath());
        int port;
        // Binding port 0 makes the OS choose a free port, which is read and then released by
        // closing the socket before the child is started.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child runs on the same Java installation as the test JVM, with its heap capped at
        // 512 MB.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xmx512m"));
        // Copies this JVM's --add-opens flags so the child gets the same module openings.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("--add-opens")).forEach(command::add);
        command.addAll(Arrays.asList("-jar", jar.getPath(), "--server.port=" + port));
        // Stdout and stderr are merged into target/account.log; start returns at once, so the
        // service is still booting when the first test runs.
        account = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/account.log")).start();
    }

    @AfterAll
    static void stopAccountService() {
        // destroy asks the child to terminate and does not wait for it to exit.
        account.destroy();
    }

    @Test
    void routesToADiscoveredServiceAUrlAndLocallyByStage() {
        // service:// through Consul to the account service: log in, then read a user by {identifier} under #ver#
        BaseApi login = api("/login", "service://account/api/v1/login");
        // get(0) is the route built from the given URL; both the API and its route must be POST
        // for the login form to reach the account service.
        login.setHttpMethod(org.springframework.http.HttpMethod.POST).getBaseApiRoutes().get(0)
                .setHttpMethod(org.springframework.http.HttpMethod.POST);
        publish(ApiEventMessage.Type.UPDATE, login);
        // A LinkedMultiValueMap body is sent by RestTemplate as application/x-www-form-urlencoded,
        // the shape the login endpoint reads.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("identifier", "admin");
        form.add("password", "admin123");
        form.add("appKey", "gateway");
        // Repeats the login until a 200 arrives or the limit of 240 runs out, covering the account
        // service's startup and its registration in Consul.
        JsonNode token = await(() -> call(HttpMethod.POST, "/" + RUN + "/login", new HttpHeaders(), form),
                response -> response.getStatusCodeValue() == 200, 240).getBody();

        BaseApi user = api("/users/{identifier}", "service://account/api/#ver#/users/{identifier}");
        // #ver# is filled from the API's params, so the route becomes /api/v1/users/{identifier};
        // publishing under TEST makes it reachable only with that stage header.
        user.setStage(Stage.TEST).setParams(Collections.singletonList(keyValue("ver", "v1")));
        publish(ApiEventMessage.Type.UPDATE, user);
        String bearer = "Bearer " + token.get("access_token").asText();
        // The stage header is lowercase here and uppercase later in this class, and both match, so
        // the stage name is compared without regard to case.
        ResponseEntity<JsonNode> found = get("/" + RUN + "/users/admin", "X-Ca-Stage", "test", "Authorization", bearer);
        assertEquals(200, found.getStatusCodeValue());
        assertEquals("admin", found.getBody().get("username").asText());
        // the stage comes from X-Ca-Stage (default RELEASE): not published there, so the error controller's 404
        ResponseEntity<JsonNode> otherStage = get("/" + RUN + "/users/admin", "Authorization", bearer);
        assertEquals(404, otherStage.getStatusCodeValue());
        assertEquals(404, otherStage.getBody().get("code").asInt());

        // http:// to a URL, with {var} and #env# filled
        BaseApi url = api("/echo/{id}", backendUrl + "/#dir#/{id}");
        url.setParams(Collections.singletonList(keyValue("dir", "echo")));
        publish(ApiEventMessage.Type.UPDATE, url);
        ResponseEntity<JsonNode> echoed = get("/" + RUN + "/echo/42?x=1");
        assertEquals("/echo/42", echoed.getBody().get("path").asText());
        assertEquals("x=1", echoed.getBody().get("query").asText());

        // forward:// within the gateway
        publish(ApiEventMessage.Type.UPDATE, api("/health", "forward://actuator/health"));
        assertEquals("UP", get("/" + RUN + "/health").getBody().get("status").asText());

        // Nothing is published at this path, so the gateway answers 404.
        assertEquals(404, get("/" + RUN + "/nowhere").getStatusCodeValue());
    }

    @Test
    void mergesTheResultsOfSeveralRoutesUnderTheirKeys() {
        // One API with two routes; only the first gets an explicit response key.
        BaseApi api = api("/merged", backendUrl + "/echo/a", backendUrl + "/echo/b");
        api.getBaseApiRoutes().get(0).setResponseKey("first");
        publish(ApiEventMessage.Type.UPDATE, api);
        // The merged body is one JSON object with a field per route: "first" for the keyed route
        // and "b" for backendUrl/echo/b.
        JsonNode merged = get("/" + RUN + "/merged").getBody();
        // a route without a key is kept under its last path segment
        assertEquals("/echo/a", merged.get("first").get("path").asText());
        assertEquals("/echo/b", merged.get("b").get("path").asText());
    }

    @Test
    void aMockApiAnswersDataGeneratedFromItsResponseParameters() {
        BaseApi api = api("/mock");
        // A mock API needs no route: name becomes some string, age is drawn from @integer(18,60),
        // and the array holds objects with a tag field built from its child parameter.
        api.setMock(true).setResponseParams(Arrays.asList(param("name", ParamType.String),
                param("age", ParamType.Int).setMockRule("@integer(18,60)"),
                param("tags", ParamType.Array).setChildren(Collections.singletonList(param("tag", ParamType.String)))));
        publish(ApiEventMessage.Type.UPDATE, api);
        JsonNode data = get("/" + RUN + "/mock").getBody();
        assertTrue(data.get("name").isTextual());
        assertTrue(data.get("age").asInt() >= 18 && data.get("age").asInt() <= 60);
        assertTrue(data.get("tags").isArray() && data.get("tags").size() >= 1 && data.get("tags").get(0).has("tag"));
    }

    @Test
    void mapModeRefusesAMissingOrMismatchedParameter() {
        // required: the path variable code and the query parameter id (digits)
        BaseApi api = api("/checked/{code}", backendUrl + "/echo/{code}");
        // In MAP mode the request params are checked before routing: code is taken from the path,
        // id from the query and must be present and match \d+.
        api.setParamMode(ParamMode.MAP).setRequestParams(Arrays.asList(
                param("code", ParamType.String).setRequired(true).setPosition(ParamPosition.PATH),
                param("id", ParamType.Int).setRequired(true).setPosition(ParamPosition.QUERY).setRegexRule("\\d+")));
        // The route param uid takes its value from the request param id, so ?id=7 reaches the
        // backend as uid=7.
        api.getBaseApiRoutes().get(0).setRouteParams(Collections.singletonList(
                param("uid", ParamType.Int).setPosition(ParamPosition.QUERY).setReferenceName("id")));
        publish(ApiEventMessage.Type.UPDATE, api);
        String path = "/" + RUN + "/checked/c1";

        // No id in the query: the required check fails first and the body reports success false.
        JsonNode missing = get(path).getBody();
        assertEquals("参数 id 验证失败：必填", missing.get("message").asText());
        assertFalse(missing.get("success").asBoolean());
        // With id=x the value is present but fails the regex, so the message names the pattern
        // instead.
        assertEquals("参数 id 验证失败：\\d+ 不匹配", get(path + "?id=x").getBody().get("message").asText());
        // a valid call is mapped: id also reaches the route as uid
        JsonNode mapped = get(path + "?id=7").getBody();
        assertEquals("/echo/c1", mapped.get("path").asText());
        assertTrue(mapped.get("query").asText().contains("uid=7"));
    }

    @Test
    void anAuthorizedApiRefusesMissingBadAndUngrantedTokensAndLetsAGrantedAppThroughToItsLimit() {
        BaseApi api = api("/private/{id}", backendUrl + "/echo/{id}");
        // Token-protected API in its own group, with a strategy allowing each app two calls.
        api.setAuthorized(true).setGroupId(RUN + "-g3").setBaseStrategy(new BaseStrategy().setAppLimit(2L));
        publish(ApiEventMessage.Type.UPDATE, api);
        String path = "/" + RUN + "/private/1";
        // No Authorization header at all gives 401.
        ResponseEntity<JsonNode> none = get(path);
        assertEquals(401, none.getStatusCodeValue());
        assertEquals("Unauthorized", none.getBody().get("message").asText());
        // A malformed bearer token gives 400, not 401.
        assertEquals(400, get(path, "Authorization", "Bearer not.a-token").getStatusCodeValue());
        // a valid token without the authority RELEASE:<sn>
        ResponseEntity<JsonNode> denied = get(path, "Authorization", "Bearer " + clientToken("gateway", "gateway-secret"));
        assertEquals(403, denied.getStatusCodeValue());
        assertEquals("Access is denied", denied.getBody().get("message").asText());

        // an app granted the API in the client registry (what the admin console's client apps call)
        String appKey = grantedApp(Stage.RELEASE, api.getSn());
        String bearer = "Bearer " + clientToken(appKey, "s3cret");
        // First of the app's two allowed calls.
        assertEquals("/echo/1", get(path, "Authorization", bearer).getBody().get("path").asText());
        // the SDK takes its own token of that app and calls through the gateway
        EchoClient sdk = new EchoClient.Builder().appKey(appKey).appSecret("s3cret").build();
        // {id} stays in the URL for the SDK to fill from the PATH param given in echo.
        ApiResponse response = sdk.echo(rest.getRootUri() + "/" + RUN + "/private/{id}", "2");
        assertEquals(200, response.getStatusCode());
        assertTrue(new String(response.getBody(), StandardCharsets.UTF_8).contains("/echo/2"));
        // the strategy's app limit (2 a minute) is now spent for this app
        assertEquals(429, get(path, "Authorization", bearer).getStatusCodeValue());
    }

    /** An API client as the SDK generator shapes one. */
    static class EchoClient extends BaseApiClient {
        EchoClient(BuilderParams params) {
            super(params);
        }

        ApiResponse echo(String url, String id) {
            ApiRequest request = new ApiRequest().method(org.springframework.http.HttpMethod.GET).path(url);
            // Required PATH param that fills {id} in the request path.
            request.addParam("id", id, com.bravara.cloud.api.sdk.core.enums.ParamPosition.PATH, true);
            // The stage travels as an optional header, as the gateway reads it from X-Ca-Stage.
            request.addParam("X-Ca-Stage", "RELEASE", com.bravara.cloud.api.sdk.core.enums.ParamPosition.HEADER, false);
            return syncInvoke(request);
        }

        /**
         * Concrete builder whose build hook creates the EchoClient from the collected
         * BuilderParams.
         */
        static class Builder extends BaseApiClientBuilder<Builder, EchoClient> {
            @Override
            protected EchoClient build(BuilderParams params) {
                return new EchoClient(params);
            }
        }
    }

    /**
     * Client-credentials grant with the client id and secret sent as HTTP Basic auth; only the
     * access_token text is returned.
     */
    private String clientToken(String clientId, String secret) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        return new TestRestTemplate(clientId, secret)
                .postForObject(UAA + "/oauth/token", form, JsonNode.class).get("access_token").asText();
    }

    /** Registers an app (secret "s3cret") with the authorization server's client registry and grants it the API. */
    private String grantedApp(Stage stage, String sn) {
        HttpHeaders headers = new HttpHeaders();
        // Registry calls are authorized with a token of the gateway client itself.
        headers.setBearerAuth(clientToken("gateway", "gateway-secret"));
        // The client id joins RUN and the API's sn, so each API of each run gets its own app.
        String clientId = RUN + "-app-" + sn;
        // The registry returns the created client with an id that the secret and grant calls
        // address.
        JsonNode app = rest.postForObject(UAA + "/clients", new HttpEntity<>(JSON.createObjectNode().put("clientId", clientId), headers), JsonNode.class);
        String id = app.get("id").asText();
        // Sets the app's secret to "s3cret", which clientToken then uses.
        rest.exchange(UAA + "/clients/" + id + "/secret?clientSecret=s3cret", HttpMethod.PUT, new HttpEntity<>(headers), Void.class);
        // Grants the app the given sn in the given stage, which yields the authority checked by
        // the gateway.
        rest.postForObject(UAA + "/clients/" + id + "/apis?stage=" + stage, new HttpEntity<>(Collections.singletonList(sn), headers), Void.class);
        return clientId;
    }

    @Test
    void flowLimitsAnswer429PastTheApiLimitAndTheGroupQps() {
        BaseApi limited = api("/limited", backendUrl + "/echo");
        // apiLimit 2 with frequency 1: the first two calls pass and the third is refused.
        limited.setGroupId(RUN + "-g1").setBaseStrategy(new BaseStrategy().setApiLimit(2L).setFrequency(1L));
        publish(ApiEventMessage.Type.UPDATE, limited);
        String path = "/" + RUN + "/limited";
        assertEquals(200, get(path).getStatusCodeValue());
        assertEquals(200, get(path).getStatusCodeValue());
        ResponseEntity<JsonNode> refused = get(path);
        assertEquals(429, refused.getStatusCodeValue());
        assertEquals("Too Many Requests", refused.getBody().get("message").asText());

        BaseApi group = api("/group", backendUrl + "/echo");
        // groupQps 1: a second call right after the first exceeds the group's rate.
        group.setGroupId(RUN + "-g2").setGroupQps(1L);
        publish(ApiEventMessage.Type.UPDATE, group);
        assertEquals(200, get("/" + RUN + "/group").getStatusCodeValue());
        assertEquals(429, get("/" + RUN + "/group").getStatusCodeValue());
    }

    @Test
    void aRouteTimingOutAnswersTheFallbackAndAFailingOneItsError() {
        // the API's Hystrix setting: 500 ms; Zuul's defaults (taken when fallbackEnabled) wait longer
        BaseApi slow = api("/slow", backendUrl + "/slow");
        // With fallback disabled, the 500 ms timeout applies and the slow backend is cut off with
        // a 504.
        slow.setBaseHystrix(new BaseHystrix().setExecutionTimeoutInMilliseconds(500).setFallbackEnabled(false));
        publish(ApiEventMessage.Type.UPDATE, slow);
        ResponseEntity<JsonNode> timedOut = get("/" + RUN + "/slow");
        assertEquals(504, timedOut.getStatusCodeValue());
        assertEquals("请求超时, 请稍后再试", timedOut.getBody().get("message").asText());

        // (Hystrix keeps a command's settings once made, so the other case is another API)
        BaseApi zuulDefaults = api("/slow-default", backendUrl + "/slow");
        zuulDefaults.setBaseHystrix(new BaseHystrix().setExecutionTimeoutInMilliseconds(500).setFallbackEnabled(true));
        publish(ApiEventMessage.Type.UPDATE, zuulDefaults);
        // Fallback enabled takes Zuul's longer defaults, so the slow backend's own echo comes
        // back.
        assertEquals("/slow", get("/" + RUN + "/slow-default").getBody().get("path").asText());

        // A failing backend's status and message are passed to the caller as 500 and "boom".
        publish(ApiEventMessage.Type.UPDATE, api("/fail", backendUrl + "/fail"));
        ResponseEntity<JsonNode> failed = get("/" + RUN + "/fail");
        assertEquals(500, failed.getStatusCodeValue());
        assertEquals("boom", failed.getBody().get("message").asText());
    }

    @Test
    void aCacheableApisSecondCallIsServedFromRedis() {
        BaseApi api = api("/cached", backendUrl + "/echo/cached");
        api.setCacheable(true);
        publish(ApiEventMessage.Type.UPDATE, api);
        // The backend reports a hit count, so an equal second body proves it was served from the
        // cache, not the backend.
        JsonNode first = get("/" + RUN + "/cached").getBody();
        // written when the bus event comes back
        await(() -> redisTemplate.opsForHash().values("bravara:gateway:response"),
                values -> values.stream().anyMatch(value -> value.toString().contains("\\\"hits\\\":" + first.get("hits"))), 30);
        assertEquals(first, get("/" + RUN + "/cached").getBody());
        // The response hash carries a TTL, so cached answers expire.
        assertTrue(redisTemplate.getExpire("bravara:gateway:response") > 0);
    }

    @Test
    void aFailingCacheableApiCallsItsBackendOnce() {
        // the gateway signs every call, so a cacheable API takes the cache branch
        BaseApi api = api("/cached-fail", backendUrl + "/fail");
        api.setCacheable(true);
        publish(ApiEventMessage.Type.UPDATE, api);
        // HITS counts backend calls; exactly one more after a 500 shows the failing call was
        // neither repeated nor cached.
        int hits = HITS.get();
        assertEquals(500, get("/" + RUN + "/cached-fail").getStatusCodeValue());
        assertEquals(hits + 1, HITS.get());
    }

    @Test
    void eachCallSendsAnApiLog() {
        BaseApi ok = api("/logged", backendUrl + "/echo");
        BaseApi failing = api("/logged-fail", backendUrl + "/fail");
        publish(ApiEventMessage.Type.UPDATE, ok);
        publish(ApiEventMessage.Type.UPDATE, failing);
        // The queue is bound before the call so the log message is not missed.
        String queue = listen("bravara-api-log");
        get("/" + RUN + "/logged");
        // Logs of other tests share the queue, so only the one whose apiId equals this API's sn is
        // taken.
        JsonNode log = receive(queue, node -> ok.getSn().equals(node.path("apiId").asText()));
        assertEquals("RELEASE", log.get("stage").asText());
        assertEquals("/" + RUN + "/logged", log.get("path").asText());
        assertEquals("GET", log.get("httpMethod").asText());
        // A successful call is logged with status TRY and a non-empty traceId.
        assertEquals("TRY", log.get("status").asText());
        assertTrue(log.get("success").asBoolean());
        assertFalse(log.get("traceId").asText().isEmpty());

        get("/" + RUN + "/logged-fail");
        JsonNode error = receive(queue, node -> failing.getSn().equals(node.path("apiId").asText()));
        assertFalse(error.get("success").asBoolean());
        assertEquals("boom", error.get("message").asText());
    }

    @Test
    void updateRemoveAndResetChangeWhatIsRoutedAndAreAcknowledged() {
        BaseApi api = api("/refreshed", backendUrl + "/echo/one");
        String path = "/" + RUN + "/refreshed";
        // publish returns the acknowledgement, whose error is null when the update was applied.
        JsonNode ack = publish(ApiEventMessage.Type.UPDATE, api);
        assertEquals("UPDATE", ack.get("type").asText());
        assertTrue(ack.get("error").isNull());
        assertEquals("/echo/one", get(path).getBody().get("path").asText());

        // Republishing the same sn with a new URL replaces its route rather than adding one.
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/two");
        publish(ApiEventMessage.Type.UPDATE, api);
        assertEquals("/echo/two", get(path).getBody().get("path").asText());

        // the same path in another stage is another API
        BaseApi test = api("/refreshed", backendUrl + "/echo/test");
        // Same path under TEST: both APIs coexist and the header picks between them.
        test.setStage(Stage.TEST);
        publish(ApiEventMessage.Type.UPDATE, test);
        assertEquals("/echo/test", get(path, "X-Ca-Stage", "TEST").getBody().get("path").asText());
        assertEquals("/echo/two", get(path).getBody().get("path").asText());

        // REMOVE of the RELEASE API leaves the TEST one routed.
        assertTrue(publish(ApiEventMessage.Type.REMOVE, api).get("error").isNull());
        assertEquals(404, get(path).getStatusCodeValue());
        assertEquals("/echo/test", get(path, "X-Ca-Stage", "TEST").getBody().get("path").asText());

        // RESET reloads the hashes: an API written there without a message appears
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/three");
        // Written straight into the RELEASE hash, so the gateway does not see it until it reloads.
        apiCache.put("bravara:api:routes:RELEASE", api.getSn(), api);
        assertEquals(404, get(path).getStatusCodeValue());
        // RESET makes the gateway reload every API from the hashes.
        send(new ApiEventMessage().setType(ApiEventMessage.Type.RESET));
        assertEquals("/echo/three", get(path).getBody().get("path").asText());
        // and a reloaded API is removed like any other
        publish(ApiEventMessage.Type.REMOVE, api);
        assertEquals(404, get(path).getStatusCodeValue());

        // a message the gateway cannot apply is acknowledged with its error
        assertNotNull(send(new ApiEventMessage().setType(ApiEventMessage.Type.UPDATE)).get("error").textValue());

        // IApiRoute over RPC does the same
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/rpc");
        // The RPC refresh applies the same UPDATE without a bus message.
        apiRoute.refresh(new ApiEventMessage().setType(ApiEventMessage.Type.UPDATE).setApi(api));
        assertEquals("/echo/rpc", get(path).getBody().get("path").asText());
    }

    @Test
    void actuatorListsApisResetsAndDeregistersFailingServices() {
        BaseApi api = api("/listed", backendUrl + "/echo");
        publish(ApiEventMessage.Type.UPDATE, api);
        // Without the mysql profile the actuator lists APIs keyed by sn.
        JsonNode apis = get("/actuator/apis").getBody();
        assertEquals(api.getPath(), apis.path(api.getSn()).path("path").asText(), apis::toString);

        String queue = listen("bravara-api-route-ack");
        // POST on /actuator/apis triggers a reset whose acknowledgement goes to the route-ack
        // queue.
        assertEquals(200, call(HttpMethod.POST, "/actuator/apis", new HttpHeaders(), null).getStatusCodeValue());
        assertNull(receive(queue, ack -> "RESET".equals(ack.path("type").asText())).get("error").textValue());

        // a service whose TTL check was never passed is critical
        NewService service = new NewService();
        service.setId(RUN + "-failing");
        service.setName(RUN + "-failing");
        // Port 1 is never served; only the TTL check matters here.
        service.setPort(1);
        NewService.Check check = new NewService.Check();
        // A 30 s TTL check starts critical until the service reports in, which never happens.
        check.setTtl("30s");
        service.setCheck(check);
        consul.agentServiceRegister(service);
        assertTrue(get("/actuator/consulwatch").getBody().has(RUN + "-failing"));
        // POST deregisters critical services and returns the ones left, so the failing one is gone
        // from Consul too.
        assertFalse(call(HttpMethod.POST, "/actuator/consulwatch", new HttpHeaders(), null).getBody().has(RUN + "-failing"));
        assertFalse(consul.getAgentServices().getValue().containsKey(RUN + "-failing"));
    }
}
