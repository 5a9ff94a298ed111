package com.bravara.cloud.gateway;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.listener.ApiMessageStreamBinder;
import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.service.api.IApiRoute;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The gateway's jobs over HTTP, on the hosts of stubs/hosts.sh. APIs are published as the admin console does: the
 * Redis hash bravara:api:routes:&lt;STAGE&gt; plus a message on the route stream, whose acknowledgement is awaited.
 * Backends: the account service (its jar, started here as a separate process, found through Consul) and a small
 * HTTP server in this JVM.
 */
@SpringBootTest(classes = ZuulGatewayServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class GatewayJobsTest {
    static final String RUN = "t" + UUID.randomUUID().toString().substring(0, 6);
    static final ObjectMapper JSON = new ObjectMapper();
    static final AtomicInteger HITS = new AtomicInteger();
    static final AtomicInteger APIS = new AtomicInteger();
    static HttpServer backend;
    static String backendUrl;
    static Process account;
    static int accountPort;
    static RedisHashCache<BaseApi> routes;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    RedisHashCache<BaseApi> apiCache;
    @Autowired
    RedisTemplate<String, String> redisTemplate;
    @Autowired
    ApiMessageStreamBinder binder;
    @Autowired
    RabbitTemplate rabbit;
    @Autowired
    AmqpAdmin amqp;
    @Autowired
    ConsulClient consul;
    @RpcReference
    IApiRoute apiRoute;

    @BeforeAll
    static void backends() throws IOException {
        // /echo/** answers its path, query and a hit count; /slow after 2 s; /fail 500 with a message
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) sleep(2000);
            int status = path.startsWith("/fail") ? 500 : 200;
            byte[] body = JSON.createObjectNode().put("path", path).put("query", exchange.getRequestURI().getQuery())
                    .put("hits", HITS.incrementAndGet()).put("message", status == 500 ? "boom" : "ok")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        backend.start();

        File jar = new File("../003_account/target/bravara-account.jar");
        assertTrue(jar.exists(), "build the account module first: " + jar.getAbsolutePath());
        try (ServerSocket socket = new ServerSocket(0)) {
            accountPort = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xmx512m"));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("--add-opens")).forEach(command::add);
        command.addAll(Arrays.asList("-jar", jar.getPath(), "--server.port=" + accountPort));
        account = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/account.log")).start();
    }

    @AfterAll
    static void cleanUp() {
        if (account != null) account.destroy();
        if (backend != null) backend.stop(0);
        if (routes != null) {
            Stream.of(Stage.values()).forEach(stage -> routes.keys("bravara:api:routes:" + stage).stream()
                    .filter(sn -> sn.startsWith(RUN)).forEach(sn -> routes.remove("bravara:api:routes:" + stage, sn)));
        }
    }

    // ---------------------------------------------------------------- helpers

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static <T> T await(Supplier<T> value, Predicate<T> done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T last = value.get();
        while (!done.test(last) && System.currentTimeMillis() < end) {
            sleep(500);
            last = value.get();
        }
        assertTrue(done.test(last), "still " + last);
        return last;
    }

    /** A GET API of the RELEASE stage on /RUN/&lt;path&gt;, in passthrough mode, one route per url. */
    private BaseApi api(String path, String... urls) {
        routes = apiCache;
        String sn = RUN + "-" + APIS.incrementAndGet();
        BaseApi api = new BaseApi().setSn(sn).setName(sn).setPath("/" + RUN + path).setStage(Stage.RELEASE)
                .setHttpMethod(org.springframework.http.HttpMethod.GET).setParamMode(ParamMode.PASSTHROUGH)
                .setBaseApiRoutes(Stream.of(urls).map(url -> new BaseApiRoute().setUrl(url)).collect(Collectors.toList()));
        return api.setId(sn);
    }

    /** Publishes as the admin console does and returns the gateway's acknowledgement. */
    private JsonNode publish(ApiEventMessage.Type type, BaseApi api) {
        String key = "bravara:api:routes:" + api.getStage();
        if (ApiEventMessage.Type.REMOVE.equals(type)) {
            apiCache.remove(key, api.getSn());
        } else {
            apiCache.put(key, api.getSn(), api);
        }
        return send(new ApiEventMessage().setType(type).setApi(api));
    }

    private JsonNode send(ApiEventMessage message) {
        String queue = listen("bravara-api-route-ack");
        String id = UUID.randomUUID().toString();
        binder.apiRouteStreamOutput().send(message.setId(id).toMessage());
        JsonNode ack = receive(queue, node -> id.equals(node.path("id").asText()));
        amqp.deleteQueue(queue);
        return ack;
    }

    /** A queue of this connection on the exchange of a stream destination (kept between receives). */
    private String listen(String destination) {
        String queue = amqp.declareQueue(new Queue(RUN + "-" + UUID.randomUUID(), false, true, false));
        amqp.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, destination, "#", null));
        return queue;
    }

    private JsonNode receive(String queue, Predicate<JsonNode> wanted) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            Message message = rabbit.receive(queue, 1000);
            if (message != null) {
                try {
                    JsonNode node = JSON.readTree(message.getBody());
                    if (wanted.test(node)) return node;
                } catch (IOException e) {
                    fail(e);
                }
            }
        }
        return fail("nothing wanted arrived on " + queue);
    }

    /** The body read as JSON whatever the content type (a mock or a cached answer has none). */
    private ResponseEntity<JsonNode> call(HttpMethod method, String path, HttpHeaders headers, Object body) {
        ResponseEntity<String> response = rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
        try {
            return new ResponseEntity<>(JSON.readTree(String.valueOf(response.getBody())), response.getHeaders(), response.getStatusCode());
        } catch (IOException e) {
            return fail(response.getBody());
        }
    }

    private ResponseEntity<JsonNode> get(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) httpHeaders.add(headers[i], headers[i + 1]);
        return call(HttpMethod.GET, path, httpHeaders, null);
    }

    private static KeyValue keyValue(String key, String value) {
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(key);
        keyValue.setValue(value);
        return keyValue;
    }

    private static ParameterDTO param(String name, ParamType type) {
        return new ParameterDTO().setName(name).setType(type);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void routesToADiscoveredServiceAUrlAndLocallyByStage() {
        // service:// through Consul to the account service: log in, then read a user by {identifier} under #ver#
        BaseApi login = api("/login", "service://account/api/v1/login");
        login.setHttpMethod(org.springframework.http.HttpMethod.POST).getBaseApiRoutes().get(0)
                .setHttpMethod(org.springframework.http.HttpMethod.POST);
        publish(ApiEventMessage.Type.UPDATE, login);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("identifier", "admin");
        form.add("password", "admin123");
        form.add("appKey", "gateway");
        JsonNode token = await(() -> call(HttpMethod.POST, "/" + RUN + "/login", new HttpHeaders(), form),
                response -> response.getStatusCodeValue() == 200, 240).getBody();

        BaseApi user = api("/users/{identifier}", "service://account/api/#ver#/users/{identifier}");
        user.setStage(Stage.TEST).setParams(Collections.singletonList(keyValue("ver", "v1")));
        publish(ApiEventMessage.Type.UPDATE, user);
        String bearer = "Bearer " + token.get("access_token").asText();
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

        assertEquals(404, get("/" + RUN + "/nowhere").getStatusCodeValue());
    }

    @Test
    void mergesTheResultsOfSeveralRoutesUnderTheirKeys() {
        BaseApi api = api("/merged", backendUrl + "/echo/a", backendUrl + "/echo/b");
        api.getBaseApiRoutes().get(0).setResponseKey("first");
        publish(ApiEventMessage.Type.UPDATE, api);
        JsonNode merged = get("/" + RUN + "/merged").getBody();
        // a route without a key is kept under its last path segment
        assertEquals("/echo/a", merged.get("first").get("path").asText());
        assertEquals("/echo/b", merged.get("b").get("path").asText());
    }

    @Test
    void aMockApiAnswersDataGeneratedFromItsResponseParameters() {
        BaseApi api = api("/mock");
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
        BaseApi api = api("/checked", backendUrl + "/echo");
        api.setParamMode(ParamMode.MAP).setRequestParams(Collections.singletonList(
                param("id", ParamType.Int).setRequired(true).setPosition(ParamPosition.QUERY).setRegexRule("\\d+")));
        api.getBaseApiRoutes().get(0).setRouteParams(Collections.singletonList(
                param("uid", ParamType.Int).setPosition(ParamPosition.QUERY).setReferenceName("id")));
        publish(ApiEventMessage.Type.UPDATE, api);

        JsonNode missing = get("/" + RUN + "/checked").getBody();
        assertEquals("参数 id 验证失败：必填", missing.get("message").asText());
        assertFalse(missing.get("success").asBoolean());
        assertEquals("参数 id 验证失败：\\d+ 不匹配", get("/" + RUN + "/checked?id=x").getBody().get("message").asText());
        // a valid call is mapped: id also reaches the route as uid
        assertTrue(get("/" + RUN + "/checked?id=7").getBody().get("query").asText().contains("uid=7"));
    }

    @Test
    void anAuthorizedApiRefusesMissingBadAndUngrantedTokens() {
        BaseApi api = api("/private", backendUrl + "/echo");
        api.setAuthorized(true);
        publish(ApiEventMessage.Type.UPDATE, api);
        String path = "/" + RUN + "/private";
        ResponseEntity<JsonNode> none = get(path);
        assertEquals(401, none.getStatusCodeValue());
        assertEquals("Unauthorized", none.getBody().get("message").asText());
        assertEquals(400, get(path, "Authorization", "Bearer not.a-token").getStatusCodeValue());
        // a valid token without the authority RELEASE:<sn>
        String token = clientToken("gateway", "gateway-secret");
        ResponseEntity<JsonNode> denied = get(path, "Authorization", "Bearer " + token);
        assertEquals(403, denied.getStatusCodeValue());
        assertEquals("Access is denied", denied.getBody().get("message").asText());
    }

    private String clientToken(String clientId, String secret) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        return new TestRestTemplate(clientId, secret)
                .postForObject("http://localhost:8215/uaa/oauth/token", form, JsonNode.class).get("access_token").asText();
    }

    @Test
    void flowLimitsAnswer429PastTheApiLimitAndTheGroupQps() {
        BaseApi limited = api("/limited", backendUrl + "/echo");
        limited.setGroupId(RUN + "-g1").setBaseStrategy(new BaseStrategy().setApiLimit(2L).setFrequency(1L));
        publish(ApiEventMessage.Type.UPDATE, limited);
        String path = "/" + RUN + "/limited";
        assertEquals(200, get(path).getStatusCodeValue());
        assertEquals(200, get(path).getStatusCodeValue());
        ResponseEntity<JsonNode> refused = get(path);
        assertEquals(429, refused.getStatusCodeValue());
        assertEquals("Too Many Requests", refused.getBody().get("message").asText());

        BaseApi group = api("/group", backendUrl + "/echo");
        group.setGroupId(RUN + "-g2").setGroupQps(1L);
        publish(ApiEventMessage.Type.UPDATE, group);
        assertEquals(200, get("/" + RUN + "/group").getStatusCodeValue());
        assertEquals(429, get("/" + RUN + "/group").getStatusCodeValue());
    }

    @Test
    void aRouteTimingOutAnswersTheFallbackAndAFailingOneItsError() {
        // the API's Hystrix setting: 500 ms; Zuul's defaults (taken when fallbackEnabled) wait longer
        BaseApi slow = api("/slow", backendUrl + "/slow");
        slow.setBaseHystrix(new BaseHystrix().setExecutionTimeoutInMilliseconds(500).setFallbackEnabled(false));
        publish(ApiEventMessage.Type.UPDATE, slow);
        ResponseEntity<JsonNode> timedOut = get("/" + RUN + "/slow");
        assertEquals(504, timedOut.getStatusCodeValue());
        assertEquals("请求超时, 请稍后再试", timedOut.getBody().get("message").asText());

        // (Hystrix keeps a command's settings once made, so the other case is another API)
        BaseApi zuulDefaults = api("/slow-default", backendUrl + "/slow");
        zuulDefaults.setBaseHystrix(new BaseHystrix().setExecutionTimeoutInMilliseconds(500).setFallbackEnabled(true));
        publish(ApiEventMessage.Type.UPDATE, zuulDefaults);
        assertEquals("/slow", get("/" + RUN + "/slow-default").getBody().get("path").asText());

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
        JsonNode first = get("/" + RUN + "/cached").getBody();
        // written when the bus event comes back
        await(() -> redisTemplate.opsForHash().values("bravara:gateway:response"),
                values -> values.stream().anyMatch(value -> value.toString().contains("\\\"hits\\\":" + first.get("hits"))), 30);
        assertEquals(first, get("/" + RUN + "/cached").getBody());
        assertTrue(redisTemplate.getExpire("bravara:gateway:response") > 0);
    }

    @Test
    void eachCallSendsAnApiLog() {
        BaseApi ok = api("/logged", backendUrl + "/echo");
        BaseApi failing = api("/logged-fail", backendUrl + "/fail");
        publish(ApiEventMessage.Type.UPDATE, ok);
        publish(ApiEventMessage.Type.UPDATE, failing);
        String queue = listen("bravara-api-log");
        get("/" + RUN + "/logged");
        JsonNode log = receive(queue, node -> ok.getSn().equals(node.path("apiId").asText()));
        assertEquals("RELEASE", log.get("stage").asText());
        assertEquals("/" + RUN + "/logged", log.get("path").asText());
        assertEquals("GET", log.get("httpMethod").asText());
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
        JsonNode ack = publish(ApiEventMessage.Type.UPDATE, api);
        assertEquals("UPDATE", ack.get("type").asText());
        assertTrue(ack.get("error").isNull());
        assertEquals("/echo/one", get(path).getBody().get("path").asText());

        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/two");
        publish(ApiEventMessage.Type.UPDATE, api);
        assertEquals("/echo/two", get(path).getBody().get("path").asText());

        // the same path in another stage is another API
        BaseApi test = api("/refreshed", backendUrl + "/echo/test");
        test.setStage(Stage.TEST);
        publish(ApiEventMessage.Type.UPDATE, test);
        assertEquals("/echo/test", get(path, "X-Ca-Stage", "TEST").getBody().get("path").asText());
        assertEquals("/echo/two", get(path).getBody().get("path").asText());

        assertTrue(publish(ApiEventMessage.Type.REMOVE, api).get("error").isNull());
        assertEquals(404, get(path).getStatusCodeValue());
        assertEquals("/echo/test", get(path, "X-Ca-Stage", "TEST").getBody().get("path").asText());

        // RESET reloads the hashes: an API written there without a message appears
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/three");
        apiCache.put("bravara:api:routes:RELEASE", api.getSn(), api);
        assertEquals(404, get(path).getStatusCodeValue());
        send(new ApiEventMessage().setType(ApiEventMessage.Type.RESET));
        assertEquals("/echo/three", get(path).getBody().get("path").asText());

        // a message the gateway cannot apply is acknowledged with its error
        assertNotNull(send(new ApiEventMessage().setType(ApiEventMessage.Type.UPDATE)).get("error").textValue());

        // IApiRoute over RPC does the same
        api.getBaseApiRoutes().get(0).setUrl(backendUrl + "/echo/rpc");
        apiRoute.refresh(new ApiEventMessage().setType(ApiEventMessage.Type.UPDATE).setApi(api));
        assertEquals("/echo/rpc", get(path).getBody().get("path").asText());
    }

    @Test
    void actuatorListsApisResetsAndDeregistersFailingServices() {
        BaseApi api = api("/listed", backendUrl + "/echo");
        publish(ApiEventMessage.Type.UPDATE, api);
        JsonNode apis = get("/actuator/apis").getBody();
        assertEquals(api.getPath(), apis.get(api.getSn()).get("path").asText());

        String queue = listen("bravara-api-route-ack");
        assertEquals(200, call(HttpMethod.POST, "/actuator/apis", new HttpHeaders(), null).getStatusCodeValue());
        assertNull(receive(queue, ack -> "RESET".equals(ack.path("type").asText())).get("error").textValue());

        // a service whose TTL check was never passed is critical
        NewService service = new NewService();
        service.setId(RUN + "-failing");
        service.setName(RUN + "-failing");
        service.setPort(1);
        NewService.Check check = new NewService.Check();
        check.setTtl("30s");
        service.setCheck(check);
        consul.agentServiceRegister(service);
        assertTrue(get("/actuator/consulwatch").getBody().has(RUN + "-failing"));
        assertFalse(call(HttpMethod.POST, "/actuator/consulwatch", new HttpHeaders(), null).getBody().has(RUN + "-failing"));
        assertFalse(consul.getAgentServices().getValue().containsKey(RUN + "-failing"));
    }
}
