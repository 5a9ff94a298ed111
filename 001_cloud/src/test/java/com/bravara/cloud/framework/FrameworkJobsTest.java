/*
 * Runs the framework's shared jobs end to end in one Spring Boot context on a random port: bean
 * holders and ids, the resource server's JWT checks and JSON errors, permission checks, log
 * messages and repeat-submit refusal, argument validation, API doc collection, token calls, load
 * balancers, the HTTP client and the cache helpers. Test tokens are signed with the same HMAC key
 * the context verifies with, so a token built by token() passes while a damaged or foreign-signed
 * one gets 401. Each test puts the cache entries it relies on itself, and some remove them again
 * afterwards.
 */
package com.bravara.cloud.framework;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.core.loadbalancer.ConsulLoadBalancer;
import com.bravara.cloud.core.loadbalancer.RibbonLoadBalancer;
import com.bravara.cloud.domain.account.Resource;
import com.bravara.cloud.domain.account.ResourceButton;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.domain.enums.GrantType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.domain.oauth2.ClientDetail;
import com.bravara.cloud.domain.oauth2.ClientDetailApi;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.dto.message.LogMessage;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.helpers.ClientCacheHelper;
import com.bravara.cloud.helpers.DBPoolHelper;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;
import com.bravara.cloud.helpers.StrategyCacheHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.helpers.UserResCacheHelper;
import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.message.LogStreamClient;
import com.bravara.cloud.plugins.AbstractDataCachePlugin;
import com.bravara.cloud.helpers.DictCacheHelper;
import com.bravara.cloud.domain.system.DictItem;
import com.bravara.cloud.security.AuthUtils;
import com.bravara.cloud.security.SecurityUtils;
import com.bravara.cloud.security.web.authentication.LoginFailureHandler;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.LockedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.stream.test.binder.MessageCollector;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.Message;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.MacSigner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The framework's jobs in a service carrying @BravaraCloudApplication. Hosts: Redis, MariaDB, RabbitMQ,
 * the Consul replacement (9500) and the authorization-server stand-in (8215).
 */
@SpringBootTest(classes = FrameworkApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.application.name=framework-test",
        "spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration,"
                + "org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration,"
                + "org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration,"
                + "org.springframework.boot.autoconfigure.elasticsearch.ElasticsearchRestClientAutoConfiguration",
        "security.oauth2.client.client-id=admin",
        "security.oauth2.client.client-secret=admin-secret",
        "security.oauth2.resource.jwt.key-value=" + FrameworkJobsTest.KEY,
        "spring.cloud.consul.host=127.0.0.1",
        "spring.cloud.consul.port=9500",
        "framework-lb.ribbon.listOfServers=localhost:${local.server.port}"})
class FrameworkJobsTest {
    // Used both to sign test tokens and, through the properties above, as the JWT verification
    // key; if the two differ every token-based request answers 401.
    static final String KEY = "bravara-uaa-jwt-hmac-signing-key-2026";
    // Token endpoint called directly by AuthUtils; the authorization server must be listening on
    // this port or the token test fails.
    private static final String TOKEN_URI = "http://localhost:8215/uaa/oauth/token";

    // Bound to the random port, so relative paths such as "/submit" reach this context.
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    // Captures what is sent on the log output channel so tests can poll the message instead of
    // reading it from a broker.
    @Autowired
    private MessageCollector collector;
    @Autowired
    private LogStreamClient logStreamClient;
    @Autowired
    private FrameworkApplication.OrderService orderService;
    @Autowired
    private RibbonLoadBalancer ribbonLoadBalancer;
    @Autowired
    private ConsulLoadBalancer consulLoadBalancer;
    @Autowired
    private ConsulClient consulClient;
    @Autowired
    private IdGenerator idGenerator;
    // The actual random port, used to register this application in Consul so the Consul balancer
    // can call back into it.
    @LocalServerPort
    private int port;

    // Signs the raw JSON claims without checking them, so each test sets user_name, client_id,
    // authorities and scope exactly.
    private static String token(String claims) {
        return JwtHelper.encode(claims, new MacSigner(KEY)).getEncoded();
    }

    // A null token sends an anonymous request; the bearer is written into the caller's headers
    // object, so reusing that object keeps the same token.
    private ResponseEntity<String> get(String path, String token, HttpHeaders headers) {
        if (token != null) headers.setBearerAuth(token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void wiringGivesHoldersIdsAndSkipsExcludedComponents() {
        assertThat((Object) ApplicationContextHold.getBean("redisTemplate")).isSameAs(redisTemplate);
        // Unscanned is in the scanned package and carries @Component, so an empty result shows
        // @ExcludeComponentScan wins.
        assertThat(ApplicationContextHold.getBeansOfType(Unscanned.class)).isEmpty();
        // Only uniqueness of two consecutive ids is checked, not their order or format.
        assertThat(idGenerator.nextId()).isNotEqualTo(idGenerator.nextId());
    }

    @Test
    void resourceServerGuardsApiPathsWithJsonErrors() {
        assertThat(get("/api/v1/open/ping", null, new HttpHeaders()).getBody()).isEqualTo("pong");
        ResponseEntity<String> missing = get("/api/v1/demo/1", null, new HttpHeaders());
        // A missing token gives 401 with a JSON body whose success is false.
        assertThat(missing.getStatusCodeValue()).isEqualTo(401);
        assertThat(JSON.read(missing.getBody()).get("success").asBoolean()).isFalse();
        // Replacing the dots breaks the three-part JWT form, so parsing fails before any signature
        // check.
        assertThat(get("/api/v1/demo/1", token("{\"user_name\":\"x\",\"client_id\":\"admin\"}").replace('.', '_'), new HttpHeaders())
                .getStatusCodeValue()).isEqualTo(401);
        // A well-formed token signed with another key fails verification.
        assertThat(get("/api/v1/demo/1", JwtHelper.encode("{\"user_name\":\"x\",\"client_id\":\"admin\"}", new MacSigner("other-key")).getEncoded(),
                new HttpHeaders()).getStatusCodeValue()).isEqualTo(401);
        // a form login refused for a locked account answers 401 with the reason, not an empty 200
        MockHttpServletResponse locked = new MockHttpServletResponse();
        // Called directly on mock objects; the exception's message becomes the JSON "message"
        // field.
        new LoginFailureHandler().onAuthenticationFailure(new MockHttpServletRequest(), locked, new LockedException("locked"));
        assertThat(locked.getStatus()).isEqualTo(401);
        assertThat(JSON.read(locked.getContentAsByteArray()).get("message").asText()).isEqualTo("locked");
    }

    @Test
    void hasAuthorizeNeedsTheButtonOrTheClientGrant() {
        // alice has only ROLE_USER, so access depends on her cached resources.
        String alice = token("{\"user_name\":\"alice\",\"client_id\":\"admin\",\"authorities\":[\"ROLE_USER\"],\"scope\":[\"all\"]}");
        // Clears anything cached for alice earlier, so the 401 below comes from having no button.
        UserResCacheHelper.remove("alice");
        assertThat(get("/api/v1/demo/7", alice, new HttpHeaders()).getStatusCodeValue()).isEqualTo(401);

        Resource res = new Resource();
        res.setSn("RES");
        ResourceButton button = ResourceButton.builder().code("btn").build();
        res.setButtons(Collections.singletonList(button));
        // Caching one resource with button code "btn" is what turns the 401 into 200 for the same
        // token.
        UserResCacheHelper.put("alice", Collections.singletonList(res));
        ResponseEntity<String> allowed = get("/api/v1/demo/7", alice, new HttpHeaders());
        assertThat(allowed.getStatusCodeValue()).isEqualTo(200);
        // The handler echoes the path id back.
        assertThat(allowed.getBody()).isEqualTo("7");

        // a client token (no user) passes with the <STAGE>:<apiId> grant named by the request headers
        String client = token("{\"client_id\":\"app1\",\"authorities\":[],\"scope\":[\"all\"]}");
        // The client token has no user_name, so the check falls to the client grant; the cached
        // grant allows only stage TEST with api id api-9.
        ClientCacheHelper.put(new ClientDetail().setClientId("app1")
                .setAuthorities(Collections.singletonList(new ClientDetailApi().setStage(Stage.TEST).setApiId("api-9"))));
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Ca-Stage", "TEST");
        headers.set("X-Ca-Api-Key", "api-9");
        assertThat(get("/api/v1/demo/8", client, headers).getStatusCodeValue()).isEqualTo(200);
        // Only the api id changes, yet access is refused, so both stage and api id must match the
        // grant.
        headers.set("X-Ca-Api-Key", "api-10");
        assertThat(get("/api/v1/demo/8", client, headers).getStatusCodeValue()).isEqualTo(401);
    }

    @Test
    void logSendsMessageAndLimitSubmitRefusesRepeat() {
        HttpHeaders headers = new HttpHeaders();
        // nanoTime gives a new value on every run; the second post below reuses these headers and
        // is the one refused.
        headers.set("X-Ca-Signature", "sig-" + System.nanoTime());
        headers.set("X-Requested-With", "XMLHttpRequest");
        ResponseEntity<String> first = rest.postForEntity("/submit", new HttpEntity<>(headers), String.class);
        assertThat(first.getBody()).isEqualTo("ok");

        // poll returns null when nothing was sent, which would fail on the next line.
        Message<?> message = collector.forChannel(logStreamClient.logStreamOutput()).poll();
        LogMessage log = JSON.json2pojo(String.valueOf(message.getPayload()), LogMessage.class);
        assertThat(log.getModule()).isEqualTo("提交");
        assertThat(log.getContent()).isEqualTo("提交了订单");
        assertThat(log.getLevel()).isEqualTo(1);
        assertThat(log.getSource()).isEqualTo("OpenController");

        // Same headers again within the limit window: 400 with the refusal text.
        ResponseEntity<String> repeat = rest.postForEntity("/submit", new HttpEntity<>(headers), String.class);
        assertThat(repeat.getStatusCodeValue()).isEqualTo(400);
        assertThat(repeat.getBody()).contains("请求过于频繁");
        // The refused call sent no log message.
        assertThat(collector.forChannel(logStreamClient.logStreamOutput()).poll()).isNull();
    }

    @Test
    void enableValidateChecksTheArgumentAgainstCachedSolutions() {
        Condition condition = new Condition();
        // One rule: the argument's amount value must be greater than 100 to trigger.
        condition.getRules().add(new Rule().setProperty("amount").setElement(Rule.GetValue.VALUE).setOp(Rule.Operator.GT).setThreshold("100"));
        // Category "validate" ties the solution to validation; its remark becomes the exception
        // message.
        MonitorSolutionCacheHelper.put("v1", new BaseMonitorSolution().setCategory("validate").setRemark("金额过大")
                .setControl(new Dict().setSn("order_ctl")).setCondition(condition));
        // 50 is not above 100, so the call runs and returns "placed"; 500 below trips the rule.
        assertThat(orderService.place(new FrameworkApplication.Order(50))).isEqualTo("placed");
        assertThatThrownBy(() -> orderService.place(new FrameworkApplication.Order(500)))
                .isInstanceOf(ClientException.class).hasMessage("金额过大");
        // Not in a finally block, so a failing assertion above leaves v1 cached.
        MonitorSolutionCacheHelper.remove("v1");
    }

    @Test
    void apiCollectorPutsAnnotatedControllersIntoRedis() {
        // The hash key ends with the stage and the field is the HTTP method plus the path
        // template.
        BaseApi api = new RedisHashCache<BaseApi>(redisTemplate).get("bravara:api:doc:TEST", "GET /api/v1/demo/{id}", BaseApi.class);
        assertThat(api.getName()).isEqualTo("按钮");
        assertThat(api.getGroupName()).isEqualTo("测试");
        assertThat(api.getRequestParams().get(0).isRequired()).isTrue();
        assertThat(api.getBaseApiRoutes().get(0).getUrl()).isEqualTo("service://framework-test/api/v1/demo/{id}");
    }

    @Test
    void authUtilsGetsTokensAndSecurityUtilsReadsThem() {
        // The client id and secret match the client properties of this context.
        TokenRequest request = new TokenRequest().accessTokenUri(TOKEN_URI).appKey("admin").appSecret("admin-secret");
        JsonNode password = AuthUtils.getToken(request.grantType(GrantType.PASSWORD).username("admin").password("admin123"), false);
        // The access token is parsed locally, so its claims show the user and client the server
        // granted.
        Map<String, Object> claims = SecurityUtils.parseToken(password.get("access_token").asText());
        assertThat(claims).containsEntry("client_id", "admin").containsEntry("user_name", "admin");
        assertThat(SecurityUtils.getAuthoritiesFromClaims(claims)).contains("ROLE_ADMIN");

        // The refresh_token from the first response buys a new access token for the same user.
        JsonNode refreshed = AuthUtils.getToken(new TokenRequest().accessTokenUri(TOKEN_URI).appKey("admin").appSecret("admin-secret")
                .grantType(GrantType.REFRESH_TOKEN).refreshToken(password.get("refresh_token").asText()), false);
        assertThat(SecurityUtils.parseToken(refreshed.get("access_token").asText())).containsEntry("user_name", "admin");

        // A wrong password surfaces as ClientException rather than an error body.
        assertThatThrownBy(() -> AuthUtils.getToken(new TokenRequest().accessTokenUri(TOKEN_URI).appKey("admin").appSecret("admin-secret")
                .grantType(GrantType.PASSWORD).username("admin").password("wrong"), false)).isInstanceOf(ClientException.class);
        assertThatThrownBy(() -> SecurityUtils.parseToken("not-a-jwt")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void loadBalancersResolveServiceUrls() {
        // The property above sets framework-lb's server list to this context's port, so the Ribbon
        // call lands on this app's /lb/ping.
        assertThat(ribbonLoadBalancer.execute(new ClientRequest().method(HttpMethod.GET).path("service://framework-lb/lb/ping"))
                .getResponseBody()).isEqualTo("pong");

        NewService service = new NewService();
        service.setId("framework-consul-1");
        service.setName("framework-consul");
        service.setAddress("127.0.0.1");
        service.setPort(port);
        // Registers this application with the Consul agent under the name the next request
        // resolves.
        consulClient.agentServiceRegister(service);
        try {
            assertThat(consulLoadBalancer.execute(new ClientRequest().method(HttpMethod.GET).path("service://framework-consul/lb/ping"))
                    .getResponseBody()).isEqualTo("pong");
        } finally {
            // Deregistered in finally so a failing assertion leaves no stale entry in Consul.
            consulClient.agentServiceDeregister("framework-consul-1");
        }
        assertThatThrownBy(() -> consulLoadBalancer.choose("no-such-service")).hasMessage("No services are available");
        // Nothing listens on port 1, and the client reports the failed connection as status 408
        // instead of throwing.
        assertThat(OKHttpClient.getInstance().invoke(new ClientRequest().method(HttpMethod.GET).path("http://127.0.0.1:1/x")).getStatusCode()).isEqualTo(408);
    }

    @Test
    void okHttpClientKeepsAnErrorBodyThatIsNotJson() throws Exception {
        // Port 0 picks a free port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The declared length equals the body's byte count, so the client reads the whole
            // body.
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ClientResponse response = OKHttpClient.getInstance().invoke(new ClientRequest().method(HttpMethod.GET)
                    .path("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
            // Status and plain-text body come back unchanged even though the body is not JSON.
            assertThat(response.getStatusCode()).isEqualTo(404);
            assertThat(response.getResponseBody()).isEqualTo("not found");
        } finally {
            // Stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void cacheHelpersReadWhatWritersPut() {
        RedisHashCache<Object> writer = new RedisHashCache<>(redisTemplate);
        // Stored as the string "3600"; getInt parses it to 3600.
        writer.put(SystemConfigHelper.KEY, "sign.token.access", "3600");
        assertThat(SystemConfigHelper.getInt("sign.token.access")).isEqualTo(3600);
        // An absent field gives the supplied default, here 7.
        assertThat(SystemConfigHelper.getInt("absent", 7)).isEqualTo(7);

        // admin's subclasses add fields and computed getters; the helpers read them as the base types
        writer.put(StrategyCacheHelper.KEY, "s1", Collections.singletonMap("name", "限流"));
        assertThat(StrategyCacheHelper.get("s1").getName()).isEqualTo("限流");
        // Written by api id then stage, and read by stage then api id.
        StrategyCacheHelper.putStrategiesByStage("api-1", Stage.TEST, Collections.singletonList(new BaseStrategy().setApiLimit(5L)));
        assertThat(StrategyCacheHelper.getStrategies(Stage.TEST, "api-1").get(0).getApiLimit()).isEqualTo(5L);
        // categoryV has no use in the base type; the read still succeeds and quartz comes back
        // true.
        writer.put(MonitorSolutionCacheHelper.KEY, "m1", JSON.read("{\"name\":\"m\",\"categoryV\":\"定时\",\"quartz\":true}"));
        assertThat(MonitorSolutionCacheHelper.get("m1").isQuartz()).isTrue();
        MonitorSolutionCacheHelper.remove("m1");

        writer.put(DBPoolHelper.KEY, "elasticsearch", new LfDatabase().setType("elasticsearch").setUrl("http://127.0.0.1:9200"));
        assertThat(DBPoolHelper.get("elasticsearch").getUrl()).isEqualTo("http://127.0.0.1:9200");

        // the dictionary plugin of admin/monitor reads bravara:dict:base and installs itself as the dict provider
        Dict level = new Dict().setSn("rule_level");
        level.setId("d1");
        level.getItems().add(new DictItem().setK("1").setV("严重"));
        Dict child = new Dict().setSn("rule_child").setParentId("d1");
        child.setId("d2");
        // Dict.tree links d2 under d1 through parentId, and the tree is stored under the key the
        // plugin reads.
        new RedisProvider(redisTemplate).put("bravara:dict:base", Dict.tree(Arrays.asList(level, child)));
        // The plugin class is abstract, so an empty anonymous subclass is enough to call init.
        new AbstractDataCachePlugin(redisTemplate) {
        }.init();
        // Prefix "rule_" plus property "level" gives dict sn "rule_level", whose item "1" has the
        // stored label.
        assertThat(DictCacheHelper.getPropertyLabel("rule_", "level", "1")).isEqualTo("严重");
        // The child is found by its own sn after loading, and its parentId is kept.
        assertThat(DictCacheHelper.getDict("rule_child").getParentId()).isEqualTo("d1");
    }
}
