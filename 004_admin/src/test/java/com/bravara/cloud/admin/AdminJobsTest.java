/*
 * Integration test that boots the admin service on a random port and drives its REST endpoints
 * with bearer tokens from a separately started account service. It then checks the effects where
 * they land: route hashes in Redis, messages on RabbitMQ exchanges, MQTT notices, Quartz triggers,
 * ZooKeeper nodes and database rows. Every test shares the static account process, its port and
 * the token cache, and token() works only after startAccount has set the port. Tests that change
 * seeded data (the demo group, the default hystrix, the demo stage params, the mock route, the
 * group plugin) restore it in finally blocks, because other tests assert the seeded values.
 */
package com.bravara.cloud.admin;

import com.bravara.cloud.admin.service.apis.IApiStage;
import com.bravara.cloud.admin.quartz.SchedulerManager;
import com.bravara.cloud.admin.support.MqttPublishChain;
import com.bravara.cloud.data.jdbc.DBPool;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.helpers.MonitorAlarmHelper;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.security.SecurityUtils;
import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttCallback;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin service's jobs over HTTP, on the hosts of stubs/hosts.sh (MariaDB, Redis, RabbitMQ, Mosquitto, ZooKeeper,
 * Consul replacement, authorization-server stand-in), Zipkin and Elasticsearch. The tokens come from the account
 * service's login: the test starts the account jar (built earlier in the reactor) as a process of its own, which also
 * fills the permission cache (bravara:account:user:res) that @HasAuthorize reads. The route acks go to a queue of this
 * instance alone.
 */
@SpringBootTest(classes = AdminServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.cloud.stream.bindings.apiRouteAckStreamInput.group=")
class AdminJobsTest {
    /**
     * Prefix of the per-stage Redis hashes; route() appends the Stage name (giving
     * "bravara:api:routes:TEST") and reads the API's sn as the field.
     */
    private static final String ROUTES = "bravara:api:routes:";
    /** A registry path of this run alone, absent when admin starts. */
    private static final String RPC_PATH = "/service-test-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * The account service process, started once before all tests and destroyed after them.
     */
    private static Process account;
    /**
     * A free local port picked at start-up, which the account service listens on and token() logs
     * in through.
     */
    private static int accountPort;
    /**
     * Cache of login tokens by identifier, shared across tests; the synchronized token() is the
     * only code that fills it.
     */
    private static final Map<String, String> tokens = new HashMap<>();

    /**
     * Bound to the random server port, so relative URLs reach this admin instance; it returns 4xx
     * and 5xx replies as responses instead of throwing.
     */
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    /**
     * The String template, because route values and cache entries are read as plain JSON text.
     */
    @Autowired
    @Qualifier("stringRedisTemplate")
    private StringRedisTemplate redis;
    /**
     * Declares the temporary queues and bindings that listen() needs.
     */
    @Autowired
    private AmqpAdmin amqp;
    /**
     * Receives from the test queues and sends the route acks.
     */
    @Autowired
    private RabbitTemplate rabbit;
    /**
     * Called directly in the publish test, bypassing the HTTP layer.
     */
    @Autowired
    private IApiStage apiStageService;
    /**
     * Read by cron() to look up triggers by job name.
     */
    @Autowired
    private SchedulerFactoryBean scheduler;
    /**
     * Lets the scan test start a job immediately instead of waiting for its cron.
     */
    @Autowired
    private SchedulerManager schedulerManager;
    /**
     * Builds request bodies and parses route values and messages.
     */
    private final ObjectMapper json = new ObjectMapper();

    @DynamicPropertySource
    static void rpcPath(DynamicPropertyRegistry registry) {
        // Registered before the context starts, so admin takes RPC_PATH as its rpc.path and the
        // ZooKeeper test can create that path later.
        registry.add("rpc.path", () -> RPC_PATH);
    }

    @BeforeAll
    static void startAccount() throws Exception {
        // Port 0 asks the operating system for a free port. The socket is closed by
        // try-with-resources so the account service can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            accountPort = socket.getLocalPort();
        }
        // Runs the account jar with the same JVM as the test, found relative to this module's
        // directory. It starts with discovery registration off, and its merged output goes to
        // target/account.log, the file named when a login fails.
        account = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                new File("../003_account/target/bravara-account.jar").getAbsolutePath(), "--server.port=" + accountPort,
                "--spring.cloud.consul.discovery.register=false")
                .redirectErrorStream(true).redirectOutput(new File("target/account.log")).start();
    }

    @AfterAll
    static void stopAccount() {
        // Ends the account process so it does not outlive the test run.
        account.destroy();
    }

    // ---------------------------------------------------------------- helpers

    /** A token of the account service's login (it answers once started). */
    private static synchronized String token(String identifier, String password) {
        // Only the first call per identifier logs in; later calls return the cached token.
        if (!tokens.containsKey(identifier)) {
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("identifier", identifier);
            form.add("password", password);
            // Form login with identifier, password and the "gateway" app key.
            form.add("appKey", "gateway");
            // Up to 180 attempts 2 s apart, about six minutes, to cover the account service's
            // start-up. If all of them fail, the method returns null and call() sends no
            // Authorization header.
            for (int i = 0; i < 180 && !tokens.containsKey(identifier); i++) {
                try {
                    JsonNode login = new RestTemplate().postForObject("http://127.0.0.1:" + accountPort + "/api/v1/login", form, JsonNode.class);
                    // A reply without access_token throws a NullPointerException, which the catch
                    // treats like a refused connection and retries.
                    tokens.put(identifier, login.get("access_token").asText());
                } catch (RuntimeException e) {
                    // Stops waiting as soon as the account process has exited instead of running
                    // out the remaining attempts.
                    assertTrue(account.isAlive(), "the account service stopped, see target/account.log");
                    sleep(2000);
                }
            }
        }
        return tokens.get(identifier);
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            // Converted to an unchecked exception so the helper can be used in static code and
            // lambdas without declaring it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Token of the seeded administrator, used by ok() and refused() for every call.
     */
    private static String admin() {
        return token("admin", "admin123");
    }

    private ResponseEntity<JsonNode> call(HttpMethod method, String url, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        // A null token sends no Authorization header, which is how the 401 checks are made.
        if (token != null) headers.setBearerAuth(token);
        // Any status comes back as a response; callers decide which status they expect.
        return rest.exchange(url, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    /**
     * Calls as administrator and requires 200, putting the body in the failure message so a
     * refusal's text is shown.
     */
    private JsonNode ok(HttpMethod method, String url, Object body) {
        ResponseEntity<JsonNode> response = call(method, url, admin(), body);
        assertEquals(HttpStatus.OK, response.getStatusCode(), String.valueOf(response.getBody()));
        return response.getBody();
    }

    /** The message of a refusal (400). */
    private String refused(HttpMethod method, String url, Object body) {
        ResponseEntity<JsonNode> response = call(method, url, admin(), body);
        // Requires 400 and reads the error text from the body's "message" field.
        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode(), String.valueOf(response.getBody()));
        return response.getBody().get("message").asText();
    }

    /**
     * Builds a JSON object from alternating keys and values, for example ("name","demo","qps",5)
     * gives {"name":"demo","qps":5}. valueToTree lets values be nested nodes or arrays, and an odd
     * count of arguments throws.
     */
    private ObjectNode object(Object... pairs) {
        ObjectNode node = json.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) node.set((String) pairs[i], json.valueToTree(pairs[i + 1]));
        return node;
    }

    private JsonNode route(Stage stage, String sn) {
        // Null when the API has no route in that stage's hash, which is how unpublished stages are
        // checked.
        String value = (String) redis.opsForHash().get(ROUTES + stage, sn);
        try {
            return value == null ? null : json.readTree(value);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The value once it is there (a true condition), or null after 10 s. */
    private static <T> T await(Supplier<T> value) {
        // 50 tries 200 ms apart give the 10 s limit.
        for (int i = 0; i < 50; i++) {
            T v = value.get();
            // Null and Boolean.FALSE both mean "not yet". A condition such as () -> route(...) ==
            // null therefore yields TRUE once it holds, or null on timeout, which the callers pass
            // to assertNotNull.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            sleep(200);
        }
        return null;
    }

    /** A queue of this test bound to a destination of the service's Stream bindings; the broker drops it after a minute. */
    private Queue listen(String destination) {
        // Non-durable, not exclusive and not auto-deleted; x-expires at 60000 ms lets the broker
        // remove it once it has gone unused for a minute.
        Queue queue = new Queue("admin-test-" + UUID.randomUUID(), false, false, false, java.util.Collections.singletonMap("x-expires", 60000));
        amqp.declareQueue(queue);
        // Binds to the topic exchange named by the destination with "#", which matches every
        // routing key. Callers call listen() before the action, since messages published earlier
        // never reach the queue.
        amqp.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange(destination)).with("#"));
        return queue;
    }

    private JsonNode receive(Queue queue) throws Exception {
        // Waits up to 8 s and fails the test if nothing arrives.
        Message message = rabbit.receive(queue.getName(), 8000);
        assertNotNull(message);
        return json.readTree(message.getBody());
    }

    /**
     * Payload the subscriber sends to its own topic to learn that the subscription is live; it is
     * never put into the received queue.
     */
    private static final String PROBE = "subscribed?";

    private static MqttClient subscriber(String topic, BlockingQueue<String> received) {
        MqttConnectOptions options = new MqttConnectOptions();
        // The local broker on 1883, subscribed with QoS 1.
        options.setHost("127.0.0.1");
        options.setPort(1883);
        options.setTimeout(5);
        options.setKeepAliveInterval(30);
        options.setRetryInterval(1);
        NettyProperties properties = new NettyProperties();
        properties.setMqtt(options);
        CountDownLatch subscribed = new CountDownLatch(1);
        MqttClient client = new MqttClient(properties).topic(new String[]{topic}).mqttQoS(1).callback(new MqttCallback() {
            @Override
            protected void messageArrived(String topic, String payload) {
                // Probe echoes release the latch, and every other payload goes to the caller's
                // queue.
                if (PROBE.equals(payload)) {
                    subscribed.countDown();
                } else {
                    received.add(payload);
                }
            }

            @Override
            protected void exceptionCaught(Throwable cause) {
            }
        });
        client.connect();
        // the subscription is made after the connect returns: a probe that comes back shows it is active
        try {
            // Repeats the probe every 200 ms until one comes back, because a probe sent before the
            // subscription takes effect is lost.
            do {
                client.publish(topic, PROBE);
            } while (!subscribed.await(200, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return client;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void atStartTheCachesHoldTheConfigAndTheRoutesOfThePublishedApisByStage() throws Exception {
        // The seeded value of sign.token.access as the helper holds it once admin has started.
        assertEquals("7200", SystemConfigHelper.get("sign.token.access"));
        // The cache hash of datasources holds the seeded ds-api-publish.
        assertTrue(redis.opsForHash().hasKey("bravara:data:datasource", "ds-api-publish"));

        // Each stage has its own route, with the stage's parameter filled into the path: "test"
        // for TEST and "release" for RELEASE.
        JsonNode health = route(Stage.TEST, "api-health");
        assertEquals("/demo/test/health", health.get("path").asText());
        assertEquals("http://127.0.0.1:8211/actuator/health", health.get("baseApiRoutes").get(0).get("url").asText());
        assertEquals("/demo/release/health", route(Stage.RELEASE, "api-health").get("path").asText());
        assertEquals("service://account/api/v1/3rd/{identifier}", route(Stage.TEST, "api-account").get("baseApiRoutes").get(0).get("url").asText());
        // The seeded default hystrix timeout of 10000 ms, which the hystrix test restores after
        // changing it.
        assertEquals(10000, route(Stage.TEST, "api-account").get("baseHystrix").get("executionTimeoutInMilliseconds").asInt());
        assertTrue(route(Stage.TEST, "api-mock").get("mock").asBoolean());
        assertEquals("@name", route(Stage.TEST, "api-mock").get("responseParams").get(0).get("mockRule").asText());
        assertTrue(route(Stage.TEST, "api-secure").get("authorized").asBoolean());
        // api-health has no PRE route, since nothing was published to PRE.
        assertEquals(null, route(Stage.PRE, "api-health"));
    }

    /**
     * Without a token and with the plain user's token the answer is 401; only the administrator
     * gets the group.
     */
    @Test
    void theApisNeedATokenAndTheirButtons() throws Exception {
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/apis/groups", null, null).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/apis/groups", token("user", "user123"), null).getStatusCode());
        assertEquals("demo", ok(HttpMethod.GET, "/api/v1/apis/groups/grp-demo", null).get("name").asText());
    }

    @Test
    void apiGroupsAreReadPagedSavedAndDeletedAndAnUpdateIsRepublished() throws Exception {
        // The seeded group has three stage rows.
        assertEquals(3, ok(HttpMethod.GET, "/api/v1/apis/groups/grp-demo", null).get("groupStages").size());
        assertEquals("demo", ok(HttpMethod.GET, "/api/v1/apis/groups?search_EQ_name=demo", null).get("content").get(0).get("name").asText());

        String name = "g" + UUID.randomUUID().toString().substring(0, 8);
        // A new group comes back under "group" with its three stage rows already created by the
        // save.
        JsonNode saved = ok(HttpMethod.POST, "/api/v1/apis/groups", object("name", name, "qps", 5)).get("group");
        assertEquals(3, saved.get("groupStages").size());
        assertEquals(3, ok(HttpMethod.GET, "/api/v1/apis/groups/" + saved.get("id").asText(), null).get("groupStages").size());
        // A second save with the same name and no id is refused with the group-exists message.
        assertEquals("分组\"" + name + "\"已存在", refused(HttpMethod.POST, "/api/v1/apis/groups", object("name", name)));
        // An empty group can be deleted, whereas a group that still has APIs is refused.
        assertTrue(ok(HttpMethod.DELETE, "/api/v1/apis/groups/" + saved.get("id").asText(), null).get("success").asBoolean());
        assertEquals("请先删除分组下的API", refused(HttpMethod.DELETE, "/api/v1/apis/groups/grp-demo", null));

        // Listens before the update, so the republish message is caught.
        Queue groups = listen("bravara-api-group");
        try {
            // Saving with an existing id updates the group; the change to qps 77 is sent as an
            // UPDATE carrying groupQps and is also written into the Redis route.
            ok(HttpMethod.POST, "/api/v1/apis/groups", object("id", "grp-demo", "name", "demo", "qps", 77));
            JsonNode message = receive(groups);
            assertEquals("UPDATE", message.get("type").asText());
            assertEquals(77, message.get("api").get("groupQps").asInt());
            assertEquals(77, route(Stage.TEST, "api-health").get("groupQps").asInt());
        } finally {
            // Puts the seeded qps 0 back even if an assertion failed.
            ok(HttpMethod.POST, "/api/v1/apis/groups", object("id", "grp-demo", "name", "demo", "qps", 0));
        }
    }

    @Test
    void stageParametersFillThePathsOfTheGroupsRoutes() throws Exception {
        // A stage entry for the seeded TEST stage row with two params: stage=t9, and one with an
        // empty key.
        Map<String, Object> stage = new HashMap<>();
        stage.put("id", "gs-demo-test");
        stage.put("stage", "TEST");
        stage.put("params", new Object[]{object("key", "stage", "value", "t9"), object("key", "", "value", "dropped")});
        try {
            ok(HttpMethod.POST, "/api/v1/apis/groups/grp-demo/stage", object("name", "demo", "qps", 0, "groupStages", new Object[]{stage}));
            // The TEST route's path now carries t9 where it carried test.
            assertEquals("/demo/t9/health", route(Stage.TEST, "api-health").get("path").asText());
            // The params list that contains t9 has one entry, so the pair with the empty key was
            // not kept.
            assertEquals(1, ok(HttpMethod.GET, "/api/v1/apis/groups/grp-demo", null).findValues("params").stream()
                    .filter(params -> params.toString().contains("t9")).findFirst().get().size());
        } finally {
            stage.put("params", new Object[]{object("key", "stage", "value", "test")});
            ok(HttpMethod.POST, "/api/v1/apis/groups/grp-demo/stage", object("name", "demo", "qps", 0, "groupStages", new Object[]{stage}));
        }
        assertEquals("/demo/test/health", route(Stage.TEST, "api-health").get("path").asText());
    }

    @Test
    void hystrixSettingsAreSavedAndRepublishedAndKeptWhileBound() throws Exception {
        // The seeded default setting lists api-account among its APIs.
        assertTrue(ok(HttpMethod.GET, "/api/v1/apis/hystrix/hys-default", null).get("apis").findValuesAsText("id").contains("api-account"));
        assertEquals("default", ok(HttpMethod.GET, "/api/v1/apis/hystrix?search_EQ_name=default", null).get("content").get(0).get("name").asText());
        // Deleting a setting that APIs still use is refused.
        assertEquals("\"default\"已绑定API，无法删除", refused(HttpMethod.DELETE, "/api/v1/apis/hystrix/hys-default", null));
        assertEquals("配置\"default\"已存在", refused(HttpMethod.POST, "/api/v1/apis/hystrix", object("name", "default")));

        Queue hystrix = listen("bravara-api-hystrix");
        try {
            // Updating the timeout to 4000 sends the setting with its bound APIs on
            // bravara-api-hystrix and updates the Redis route of api-account.
            ok(HttpMethod.POST, "/api/v1/apis/hystrix", object("id", "hys-default", "name", "default", "executionTimeoutInMilliseconds", 4000));
            JsonNode message = receive(hystrix);
            assertEquals(4000, message.get("executionTimeoutInMilliseconds").asInt());
            assertEquals("api-account", message.get("baseApis").get(0).get("sn").asText());
            assertEquals(4000, route(Stage.TEST, "api-account").get("baseHystrix").get("executionTimeoutInMilliseconds").asInt());
        } finally {
            // Puts back the seeded 10000 ms.
            ok(HttpMethod.POST, "/api/v1/apis/hystrix", object("id", "hys-default", "name", "default", "executionTimeoutInMilliseconds", 10000));
        }

        // A new setting with no APIs is saved, found by its name and deleted without refusal.
        String name = "h" + UUID.randomUUID().toString().substring(0, 8);
        ok(HttpMethod.POST, "/api/v1/apis/hystrix", object("name", name));
        String id = ok(HttpMethod.GET, "/api/v1/apis/hystrix?search_EQ_name=" + name, null).get("content").get(0).get("id").asText();
        assertTrue(ok(HttpMethod.DELETE, "/api/v1/apis/hystrix/" + id, null).get("success").asBoolean());
    }

    @Test
    void clientAppsAreRegisteredGrantedAndTheirTokensCarryTheirGrants() throws Exception {
        // A unique client id per run, so repeated runs do not collide.
        String clientId = "app-" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode sign = ok(HttpMethod.POST, "/api/v1/apis/signs", object("clientId", clientId)).get("sign");
        // A new app's token validity is 7200 s, the value of sign.token.access.
        assertEquals(7200, sign.get("accessTokenValidity").asInt());
        String id = sign.get("id").asText(), base = "/api/v1/apis/signs/" + id;
        try {
            ok(HttpMethod.PUT, base + "?clientSecret=s3cret", null);
            ok(HttpMethod.POST, base + "/apis?stage=TEST&apiIds=api-secure&apiIds=api-mock", null);
            ok(HttpMethod.POST, base + "/user?username=user", null);
            assertEquals(2, ok(HttpMethod.GET, base + "/apis?stage=TEST", null).size());
            assertTrue(ok(HttpMethod.GET, base + "/apis/data", null).get("content").findValuesAsText("id").contains("api-secure-test"));
            // DELETE with a body of {stage, apiId} entries revokes only api-mock, so api-secure
            // remains the first authority.
            ok(HttpMethod.DELETE, base + "/apis", new Object[]{object("stage", "TEST", "apiId", "api-mock")});
            assertEquals("api-secure", ok(HttpMethod.GET, base, null).get("authorities").get(0).get("apiId").asText());
            assertTrue(ok(HttpMethod.GET, "/api/v1/apis/signs?pageSize=100", null).findValuesAsText("clientId").contains(clientId));
            // The app's entry in the Redis hash bravara:uaa:app carries the remaining grant.
            assertTrue(((String) redis.opsForHash().get("bravara:uaa:app", clientId)).contains("\"apiId\":\"api-secure\""));

            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("grant_type", "client_credentials");
            form.add("client_id", clientId);
            form.add("client_secret", "s3cret");
            // A client_credentials token from the authorization server on port 8215, using the
            // secret set above.
            String token = new RestTemplate().postForObject("http://localhost:8215/uaa/oauth/token", form, JsonNode.class)
                    .get("access_token").asText();
            Map<String, Object> claims = SecurityUtils.parseToken(token);
            // The token's authorities claim is "STAGE:apiId" for each grant, here TEST:api-secure
            // alone.
            assertEquals(java.util.Collections.singletonList("TEST:api-secure"), claims.get("authorities"));
            // exp is in seconds. With a 7200 s validity a check made 3 s after issue gives 7197;
            // the lower bound of 7100 allows up to 100 s of delay.
            long validity = ((Number) claims.get("exp")).longValue() - System.currentTimeMillis() / 1000;
            assertTrue(validity > 7100 && validity <= 7200, String.valueOf(validity));
        } finally {
            // Deletes the app even if an assertion failed.
            ok(HttpMethod.DELETE, base, null);
        }
        // Deleting the app also removes its Redis entry.
        assertFalse(redis.opsForHash().hasKey("bravara:uaa:app", clientId));
        // The app no longer exists, so changing its secret is refused.
        assertTrue(refused(HttpMethod.PUT, base + "?clientSecret=x", null).contains("不存在"));
    }

    @Test
    void theSdkOfAGroupIsGeneratedAndServed() throws Exception {
        assertEquals("demo", ok(HttpMethod.GET, "/api/v1/apis/sdk?search_EQ_name=demo", null).get("content").get(0).get("name").asText());
        // Only the java language is accepted.
        assertEquals("Currently only supports generating java sdk",
                refused(HttpMethod.GET, "/api/v1/apis/sdk/grp-demo/python", null));

        // Generation returns a storage path; the zip is then fetched from /open/attachment/
        // without a token.
        String path = ok(HttpMethod.GET, "/api/v1/apis/sdk/grp-demo/java", null).get("path").asText();
        byte[] zip = rest.getForObject("/open/attachment/" + path, byte[].class);
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Drops the first path segment, so "x/sdk/A.java" becomes "sdk/A.java". A name
                // without a slash stays whole because indexOf gives -1 and +1 gives 0.
                files.put(entry.getName().substring(entry.getName().indexOf('/') + 1), new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        assertTrue(files.get("sdk/SyncApiClient_demo.java").contains("path(\"http://127.0.0.1:8200/demo/test/health\")"));
        assertTrue(files.get("sdk/AsyncApiClient_demo.java").contains("request.addParam(\"identifier\", identifier, ParamPosition.PATH, true);"));
        assertTrue(files.containsKey("sdk/SyncDemo_demo.java") && files.containsKey("sdk/AsyncDemo_demo.java"));
        // The generated document lists the appKey query parameter with gateway as its value.
        assertTrue(files.get("doc/ApiDocument_demo.md").contains("| appKey | String | QUERY | 是 | gateway |"));
        assertTrue(files.containsKey("lib/bravara-gateway-sdk-2.3.3.RELEASE.jar") && files.containsKey("LICENSE"));
    }

    private static byte[] readAll(ZipInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads the current zip entry in 8 KB chunks until read reports no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    void theTracesOfAnApiComeFromZipkin() throws Exception {
        // The trace id is 16 hex characters from a UUID without dashes; the API id contains it, so
        // only this span can match.
        String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16), apiId = "api-" + traceId;
        // Zipkin timestamps are in microseconds, hence milliseconds times 1000.
        long now = System.currentTimeMillis() * 1000;
        String span = "[{\"traceId\":\"" + traceId + "\",\"id\":\"" + traceId + "\",\"kind\":\"SERVER\",\"name\":\"get /demo/mock/user\","
                + "\"timestamp\":" + now + ",\"duration\":1500,\"localEndpoint\":{\"serviceName\":\"gateway\"},"
                + "\"tags\":{\"apiId\":\"" + apiId + "\",\"http.method\":\"GET\",\"http.path\":\"/demo/mock/user\"}}]";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        // Posts the span directly to Zipkin's v2 collector on 9411.
        new RestTemplate().postForEntity("http://127.0.0.1:9411/api/v2/spans", new HttpEntity<>(span, headers), String.class);

        // Polls admin's trace endpoint until it returns a non-empty array, or for at most 10 s.
        JsonNode traces = await(() -> {
            JsonNode found = ok(HttpMethod.GET, "/api/v1/apis/trace/" + apiId, null);
            return found.size() > 0 ? found : null;
        });
        assertNotNull(traces);
        // The reply is a list of traces, each a list of spans.
        assertEquals(traceId, traces.get(0).get(0).get("traceId").asText());
        // An API with no spans gives an empty array rather than an error.
        assertEquals(0, ok(HttpMethod.GET, "/api/v1/apis/trace/api-none-" + traceId, null).size());
    }

    @Test
    void aRouteAckWithAnErrorRevertsTheStageAndSendsAnMqttNotice() throws Exception {
        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        // Subscribes before the ack so the notice is not missed.
        MqttClient mqtt = subscriber("/cloud/admin/system/admin", notices);
        try {
            // An UPDATE ack carrying an error makes admin remove the TEST route of api-mock,
            // disable its stage row and send the error text over MQTT.
            ack("UPDATE", "gateway refused the route");
            assertNotNull(await(() -> route(Stage.TEST, "api-mock") == null));
            assertFalse(jdbc.queryForObject("select enabled from gw_api_stage where id = 'st-mock-test'", Boolean.class));
            assertTrue(notices.poll(10, TimeUnit.SECONDS).contains("gateway refused the route"));
        } finally {
            // A REMOVE ack with an error undoes that: the route is back and the stage row is
            // enabled again.
            ack("REMOVE", "gateway kept the route");
            assertNotNull(await(() -> route(Stage.TEST, "api-mock") != null));
            assertTrue(jdbc.queryForObject("select enabled from gw_api_stage where id = 'st-mock-test'", Boolean.class));
            // Disconnects the MQTT client whether or not the assertions passed.
            mqtt.destroy();
        }
    }

    /**
     * Sends to the exchange bravara-api-route-ack the ack body {id, type, api:{sn, stage, path,
     * mock}, error} that admin's ack input reads; the JSON content type tells the binder how to
     * read the body.
     */
    private void ack(String type, String error) throws Exception {
        MessageProperties properties = new MessageProperties();
        properties.setContentType("application/json");
        ObjectNode api = object("sn", "api-mock", "stage", "TEST", "path", "/demo/mock/user", "mock", true);
        rabbit.send("bravara-api-route-ack", "#", new Message(json.writeValueAsBytes(
                object("id", 1, "type", type, "api", api, "error", error)), properties));
    }

    @Test
    void aStagePublishSendsTheRouteOnItsStreamAndThePublishedCountOverMqtt() throws Exception {
        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        MqttClient mqtt = subscriber("/cloud/admin/system/admin", notices);
        // Listens on the route exchange before publishing.
        Queue routes = listen("bravara-api-route");
        // publish is called outside a web request, so a mock request is bound to this thread for
        // the service call and reset in finally.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            // Publishing to PRE writes the route to Redis, sends an UPDATE for PRE and sends an
            // MQTT notice that the stage was published.
            apiStageService.publish("api-secure", Stage.PRE, "first PRE version");
            assertEquals("/demo/secure/health", route(Stage.PRE, "api-secure").get("path").asText());
            JsonNode message = receive(routes);
            assertEquals("UPDATE", message.get("type").asText());
            assertEquals("PRE", message.get("api").get("stage").asText());
            assertTrue(notices.poll(10, TimeUnit.SECONDS).contains("环境已发布"));

            // Unpublishing removes the route from Redis and sends a REMOVE.
            apiStageService.unPublish("api-secure", Stage.PRE);
            assertEquals(null, route(Stage.PRE, "api-secure"));
            assertEquals("REMOVE", receive(routes).get("type").asText());
        } finally {
            RequestContextHolder.resetRequestAttributes();
            mqtt.destroy();
            // Publishing left a PRE copy of api-secure (parent_id api-secure). Its stage and route
            // rows are deleted before the copy itself, so PRE stays empty for the other tests.
            List<String> copies = jdbc.queryForList("select a.id from gw_api a join gw_api_stage s on s.api_id = a.id"
                    + " where a.parent_id = 'api-secure' and s.stage = 'PRE'", String.class);
            for (String copy : copies) {
                jdbc.update("delete from gw_api_stage where api_id = ?", copy);
                jdbc.update("delete from gw_api_route where api_id = ?", copy);
                jdbc.update("delete from gw_api where id = ?", copy);
            }
        }
    }

    @Test
    void thePublishChainFallsThroughToAStageWithPublishedApis() throws Exception {
        BlockingQueue<String> notices = new LinkedBlockingQueue<>();
        MqttClient mqtt = subscriber("/cloud/admin/system/admin", notices);
        try {
            // With no published APIs in PRE, the chain moves on to a stage that has them, so the
            // notice names the test or production stage.
            MqttPublishChain.execute(Stage.PRE);
            String notice = notices.poll(10, TimeUnit.SECONDS);
            assertTrue(notice.contains("测试环境已发布") || notice.contains("生产环境已发布"), notice);
        } finally {
            mqtt.destroy();
        }
    }

    @Test
    void rpcInterfacesAreListedFromTheRegistryAndDeregistered() throws Exception {
        // A unique interface name per run.
        String iface = "com.bravara.test.Probe" + UUID.randomUUID().toString().substring(0, 8);
        ZooKeeper zk = new ZooKeeper("127.0.0.1:2181", 5000, event -> {
        });
        try {
            // the registry path did not exist when admin started, as on a new ZooKeeper
            zk.create(RPC_PATH, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zk.create(RPC_PATH + "/" + iface, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            // A sequential child whose data is the provider address, read back as the interface's
            // first provider.
            zk.create(RPC_PATH + "/" + iface + "/address-", "127.0.0.1:7999".getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.PERSISTENT_SEQUENTIAL);
            // Waits until admin's listing includes the new interface.
            JsonNode probe = await(() -> {
                for (JsonNode info : rpc()) if (info.get("iface").asText().equals(iface)) return info;
                return null;
            });
            assertEquals("127.0.0.1:7999", probe.get("providers").get(0).asText());

            // Deregistering through admin deletes the interface node in ZooKeeper, and the listing
            // drops it shortly after.
            assertTrue(ok(HttpMethod.POST, "/api/v1/rpc?name=" + iface, null).get("success").asBoolean());
            assertEquals(null, zk.exists(RPC_PATH + "/" + iface, false));
            assertNotNull(await(() -> !rpc().findValuesAsText("iface").contains(iface)));
        } finally {
            // Removes this run's whole registry path, including anything the test created under
            // it.
            ZKUtil.deleteRecursive(zk, RPC_PATH);
            zk.close();
        }
    }

    private JsonNode rpc() {
        // The first page of up to 100 interfaces, enough for the ones this test creates.
        return ok(HttpMethod.GET, "/api/v1/rpc?pageSize=100", null).get("content");
    }

    // ---------------------------------------------------------------- data jobs

    @Test
    void dictionariesAreSavedTheirItemsSwitchedAndTheCacheSynced() throws Exception {
        // The seeded rule_level dictionary maps key 1 to its label.
        assertEquals("一般", ok(HttpMethod.GET, "/api/v1/system/dict/rule_level/map", null).get("1").asText());
        assertTrue(ok(HttpMethod.GET, "/api/v1/system/dict?sn=rule", null).get(0).get("children").findValuesAsText("sn").contains("api_log"));

        String sn = "d" + UUID.randomUUID().toString().substring(0, 8);
        // Creates a dictionary under dict-rule with items r and g.
        JsonNode dict = ok(HttpMethod.POST, "/api/v1/system/dict", object("sn", sn, "name", sn, "parentId", "dict-rule",
                "items", new Object[]{object("k", "r", "v", "red"), object("k", "g", "v", "green")})).get("dict");
        String id = dict.get("id").asText(), base = "/api/v1/system/dict/" + id;
        try {
            // The generated code is six characters long and starts with 003.
            assertTrue(dict.get("code").asText().startsWith("003") && dict.get("code").asText().length() == 6);
            // The same sn is refused even without a name.
            assertEquals("字典标识\"" + sn + "\"已存在", refused(HttpMethod.POST, "/api/v1/system/dict", object("sn", sn, "parentId", "dict-rule")));
            // A list that repeats key r is refused as a whole.
            assertEquals("标识重复", refused(HttpMethod.PUT, base, new Object[]{object("k", "r", "v", "a"), object("k", "r", "v", "b")}));
            ok(HttpMethod.PUT, base, new Object[]{object("k", "r", "v", "red"), object("k", "b", "v", "blue")});
            JsonNode items = ok(HttpMethod.GET, base + "/item", null).get("items");
            assertEquals("[r, b]", items.findValuesAsText("k").toString());
            // Switches the second item to enabled by its item id.
            ok(HttpMethod.PUT, "/api/v1/system/dict/" + items.get(1).get("id").asText() + "/true", null);
            assertTrue(ok(HttpMethod.GET, base + "/item", null).get("items").get(1).get("enabled").asBoolean());

            // The public lookup by sn is still empty; the new dictionary appears only after /sync
            // refreshes the cache.
            assertEquals(0, ok(HttpMethod.GET, "/api/v1/system/dict/" + sn, null).size());
            ok(HttpMethod.GET, "/api/v1/system/dict/sync", null);
            assertEquals("blue", ok(HttpMethod.GET, "/api/v1/system/dict/" + sn + "/map", null).get("b").asText());
        } finally {
            // Deletes the dictionary and syncs again, so the cache drops it as well.
            ok(HttpMethod.DELETE, base, null);
            ok(HttpMethod.GET, "/api/v1/system/dict/sync", null);
        }
        assertEquals(0, ok(HttpMethod.GET, "/api/v1/system/dict/" + sn, null).size());
    }

    @Test
    void theCascaderOffersOnlyTheItemsRelatedToTheParentItem() {
        String url = "/api/v1/common/dict/cascader?sn=api_log&parentSn=rule_category&parentValue=quartz";
        // The plain user sees only trace under quartz.
        assertEquals("[trace]", call(HttpMethod.GET, url, token("user", "user123"), null).getBody().get(0).get("children")
                .findValuesAsText("sn").toString());
        // The administrator gets five children at the same URL.
        assertEquals(5, ok(HttpMethod.GET, url, null).get(0).get("children").size());
    }

    @Test
    void systemConfigIsUpsertedAndCached() {
        String value = UUID.randomUUID().toString();
        // The body maps keys to values; saving the same key again updates its row.
        ok(HttpMethod.POST, "/api/v1/system/config", object("test.config.key", value));
        assertEquals(value, ok(HttpMethod.GET, "/api/v1/system/config", null).get("test.config.key").asText());
        // The new value reaches the helper's cache, not only the table.
        assertEquals(value, SystemConfigHelper.get("test.config.key"));
        assertEquals("false", SystemConfigHelper.get("upload.remote.enabled"));
        // A single row for the key, however many runs have saved it.
        assertEquals(1, jdbc.queryForObject("select count(*) from sy_config where k = 'test.config.key'", Integer.class));
    }

    private String cron(String job) throws Exception {
        // Triggers are keyed by the job name; the cast assumes a cron trigger.
        org.quartz.Trigger trigger = scheduler.getScheduler().getTrigger(org.quartz.TriggerKey.triggerKey(job));
        // Null when no trigger exists.
        return trigger == null ? null : ((org.quartz.CronTrigger) trigger).getCronExpression();
    }

    @Test
    void monitorSolutionsAreSavedAndSwitchedAndTheirQuartzJobsFollow() throws Exception {
        // The seeded scan runs every 5 minutes.
        assertEquals("0 0/5 * * * ? *", cron("job_sol-quartz"));
        assertTrue(ok(HttpMethod.GET, "/api/v1/monitor/solution?pageSize=50", null).get("content").findValuesAsText("categoryV").contains("定时扫描"));
        assertEquals("链路", ok(HttpMethod.GET, "/api/v1/monitor/solution/sol-quartz", null).get("condition").findValue("propertyLabel").asText());
        // the monitor's realtime alarm text for a failed call, from the seeded solution as cached for it
        assertEquals("[API调用失败]", MonitorAlarmHelper.getAlarms(new ApiLogDTO().setSuccess(false),
                MonitorSolutionCacheHelper.get("sol-realtime"), "rate", "limit").toString());

        // Scan 10 with startTime 8 and endTime 18 gives the cron "0 0/10 8-18 * * ? *". The two
        // e-mail addresses are given one per line.
        ObjectNode solution = object("name", "scan", "category", "quartz", "level", "1", "quartz", true, "enabled", true,
                "scan", 10, "startTime", 8, "endTime", 18, "control", object("id", "dict-api_log"), "email", "a@x.local\nb@x.local",
                "condition", object("groups", new Object[]{object("rules", new Object[]{object("property", "trace", "op", "ISTRUE")})}));
        String id = ok(HttpMethod.POST, "/api/v1/monitor/solution", solution).get("solution").get("id").asText(), job = "job_" + id;
        try {
            // The trigger is created asynchronously, so the test waits for it.
            assertNotNull(await(() -> hasCron("0 0/10 8-18 * * ? *", job)));
            // The addresses are stored comma-separated; a set comparison ignores their order.
            assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("a@x.local", "b@x.local")), new java.util.HashSet<>(java.util.Arrays.asList(
                    jdbc.queryForObject("select email from lf_monitor_solution where id = ?", String.class, id).split(","))));
            // Changing scan to 20 rewrites the trigger to 0/20.
            ok(HttpMethod.POST, "/api/v1/monitor/solution", solution.put("id", id).put("scan", 20));
            assertNotNull(await(() -> hasCron("0 0/20 8-18 * * ? *", job)));

            // Posting to /{id} replaces only the condition.
            ok(HttpMethod.POST, "/api/v1/monitor/solution/" + id, object("groups", new Object[]{object("rules", new Object[]{
                    object("property", "duration", "op", "GT", "threshold", "1000")})}));
            assertEquals("1000", ok(HttpMethod.GET, "/api/v1/monitor/solution/" + id, null).get("condition").findValue("threshold").asText());

            ok(HttpMethod.POST, "/api/v1/monitor/solution/" + id + "/disable", null);
            // Disabling removes the trigger, and enabling brings it back with the saved cron.
            assertNotNull(await(() -> hasCron(null, job)));
            ok(HttpMethod.POST, "/api/v1/monitor/solution/" + id + "/enable", null);
            assertNotNull(await(() -> hasCron("0 0/20 8-18 * * ? *", job)));
        } finally {
            // Deleting the solution removes both the trigger and the row.
            ok(HttpMethod.DELETE, "/api/v1/monitor/solution/" + id, null);
        }
        assertNotNull(await(() -> hasCron(null, job)));
        assertEquals(0, jdbc.queryForObject("select count(*) from lf_monitor_solution where id = ?", Integer.class, id));
    }

    /** Whether the job's cron expression is the given one (null: no such job). */
    private Boolean hasCron(String cron, String job) {
        try {
            // Objects.equals lets a null cron match a missing trigger; a Boolean false goes back
            // to await as "not yet".
            return java.util.Objects.equals(cron, cron(job));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theQuartzScanSendsAnApiLogPerZipkinSpanOfTheGateway() throws Exception {
        String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The span carries an error tag and a duration of 2500.
        String span = "[{\"traceId\":\"" + traceId + "\",\"id\":\"" + traceId + "\",\"kind\":\"SERVER\",\"name\":\"get /demo/mock/user\","
                + "\"timestamp\":" + System.currentTimeMillis() * 1000 + ",\"duration\":2500,\"localEndpoint\":{\"serviceName\":\"gateway\"},"
                + "\"tags\":{\"apiId\":\"api-mock\",\"http.method\":\"GET\",\"http.path\":\"/demo/mock/user\",\"error\":\"boom\"}}]";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        new RestTemplate().postForEntity("http://127.0.0.1:9411/api/v2/spans", new HttpEntity<>(span, headers), String.class);

        // Listens on the log exchange before the scan runs.
        Queue logs = listen("bravara-api-log");
        JsonNode found = null;
        // Up to 10 rounds: run the seeded scan job now, then drain logs with a 3 s wait each,
        // skipping logs of other traces.
        for (int i = 0; i < 10 && found == null; i++) {
            schedulerManager.runNow("job_sol-quartz");
            for (Message m; found == null && (m = rabbit.receive(logs.getName(), 3000)) != null; ) {
                JsonNode log = json.readTree(m.getBody());
                if (traceId.equals(log.get("traceId").asText())) found = log;
            }
        }
        assertNotNull(found);
        assertEquals("api-mock", found.get("apiId").asText());
        // The log reports CONFIRMED and keeps the span's 2500; with the error tag present it
        // reports success false.
        assertEquals("CONFIRMED", found.get("status").asText());
        assertEquals(2500, found.get("duration").asLong());
        assertFalse(found.get("success").asBoolean());
    }

    @Test
    void externalDatabasesAreTestedSavedIntoThePoolAndDeleted() {
        // At start the pool holds local, the exchange database and db-admin, and the Redis cache
        // holds db-es.
        assertTrue(DBPool.getInstance().has("local") && DBPool.getInstance().has(DBPool.EXCHANGE_NAME) && DBPool.getInstance().has("db-admin"));
        assertTrue(redis.opsForHash().hasKey("bravara:data:db", "db-es"));
        assertEquals("mysql", ok(HttpMethod.GET, "/api/v1/database/db-admin", null).get("type").asText());
        assertTrue(ok(HttpMethod.GET, "/api/v1/database/data", null).findValuesAsText("id").contains("db-es"));
        // The two seeded databases match the LIKE search on their ids.
        assertEquals(2, ok(HttpMethod.GET, "/api/v1/database?search_LIKE_id=db-", null).get("totalElements").asInt());

        String test = "/api/v1/database/test?type=mysql&host=127.0.0.1&port=3306&dbName=bravara_admin&username=bravara&password=";
        // A connection test with the right password succeeds.
        assertTrue(ok(HttpMethod.GET, test + "bravara", null).get("success").asBoolean());
        // call() is used here because the status is not asserted; the message carries MySQL's
        // access-denied text.
        assertTrue(call(HttpMethod.GET, test + "wrong", admin(), null).getBody().get("message").asText().contains("Access denied"));

        String name = "db" + UUID.randomUUID().toString().substring(0, 8);
        String mysql = ok(HttpMethod.POST, "/api/v1/database", object("name", name, "type", "mysql", "host", "127.0.0.1", "port", 3306,
                "dbName", "bravara_admin", "username", "bravara", "password", "bravara")).get("database").get("id").asText();
        String es = ok(HttpMethod.POST, "/api/v1/database", object("name", name + "es", "type", "elasticsearch", "host", "127.0.0.1",
                "port", 9200)).get("database").get("id").asText();
        assertEquals("\"" + name + "\"已存在", refused(HttpMethod.POST, "/api/v1/database", object("name", name, "type", "mysql",
                "host", "127.0.0.1", "port", 3306, "dbName", "x")));
        assertTrue(DBPool.getInstance().has(mysql));
        assertEquals("http://127.0.0.1:9200/_sql", ok(HttpMethod.GET, "/api/v1/database/" + es, null).get("url").asText());
        assertTrue(redis.opsForHash().hasKey("bravara:data:db", es));

        // db-admin still has datasources, so deleting it is refused.
        assertEquals("请先删除数据库下的数据源", refused(HttpMethod.DELETE, "/api/v1/database/db-admin", null));
        ok(HttpMethod.DELETE, "/api/v1/database/" + mysql, null);
        ok(HttpMethod.DELETE, "/api/v1/database/" + es, null);
        // Deleting removes the database from the pool and from the Redis cache.
        assertFalse(DBPool.getInstance().has(mysql));
        assertFalse(redis.opsForHash().hasKey("bravara:data:db", es));
    }

    @Test
    void datasourcesRunTheirSqlWithParametersOnJdbcAndElasticsearch() throws Exception {
        // The seeded datasource has a group parameter.
        assertEquals("group", ok(HttpMethod.GET, "/api/v1/datasource/ds-group-apis", null).get("params").get(0).get("field").asText());
        assertTrue(ok(HttpMethod.GET, "/api/v1/datasource?pageSize=50", null).get("content").findValuesAsText("id").contains("ds-trace-history"));
        // The posted parameter list supplies group=dem, and the demo group with its 4 APIs is
        // still found.
        JsonNode rows = ok(HttpMethod.POST, "/api/v1/datasource/data/ds-group-apis", new Object[]{object("field", "group", "defaultValue", "dem")});
        assertEquals("demo", rows.get(0).get("group_name").asText());
        assertEquals(4, rows.get(0).get("api_count").asInt());
        // With group=x no rows come back.
        assertEquals(0, ok(HttpMethod.POST, "/api/v1/datasource/data/ds-group-apis", new Object[]{object("field", "group", "defaultValue", "x")}).size());
        // a param without a default value leaves its placeholder as it is
        assertEquals(0, ok(HttpMethod.POST, "/api/v1/datasource/data/ds-group-apis", new Object[]{object("field", "group")}).size());

        String name = "ds" + UUID.randomUUID().toString().substring(0, 8);
        ObjectNode datasource = object("name", name, "db", "db-admin", "sqlCmd", "select k from sy_config where k = 'sign.token.access'");
        String id = ok(HttpMethod.POST, "/api/v1/datasource", datasource).get("datasource").get("id").asText();
        try {
            assertEquals("数据源\"" + name + "\"已存在", refused(HttpMethod.POST, "/api/v1/datasource", datasource));
            // an update with null params empties them
            ok(HttpMethod.POST, "/api/v1/datasource", datasource.put("id", id).putNull("params"));
            // Running with no parameter body still returns the row.
            assertEquals("sign.token.access", ok(HttpMethod.POST, "/api/v1/datasource/data/" + id, null).get(0).get("k").asText());
        } finally {
            ok(HttpMethod.DELETE, "/api/v1/datasource/" + id, null);
        }
        // The delete removes the row from lf_datasource.
        assertEquals(0, jdbc.queryForObject("select count(*) from lf_datasource where id = ?", Integer.class, id));

        ObjectNode sql = object("db", "db-admin", "sqlCmd", "select k, v from sy_config where k = 'sign.token.access'");
        // Ad hoc SQL on db-admin can be returned as an HTML table, as JSON text or as XML.
        assertEquals("<table><thead><tr><th>k</th><th>v</th></tr></thead><tbody><tr><td>sign.token.access</td><td>7200</td></tr></tbody></table>",
                ok(HttpMethod.POST, "/api/v1/datasource/exec/html", sql).get("html").asText());
        assertEquals("[{\"k\":\"sign.token.access\",\"v\":\"7200\"}]", ok(HttpMethod.POST, "/api/v1/datasource/exec/json", sql).get("json").asText());
        assertTrue(ok(HttpMethod.POST, "/api/v1/datasource/exec", sql).get("xml").asText().contains("<v>7200</v>"));
        // A delete statement is refused with a message, yet the HTTP status is still 200.
        assertEquals("只允许执行查询操作", ok(HttpMethod.POST, "/api/v1/datasource/exec/json",
                object("db", "db-admin", "sqlCmd", "delete from sy_config")).get("message").asText());

        String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        long now = System.currentTimeMillis() * 1000;
        String span = "[{\"traceId\":\"" + traceId + "\",\"id\":\"" + traceId + "\",\"kind\":\"SERVER\",\"name\":\"get /x\","
                + "\"timestamp\":" + now + ",\"duration\":700,\"localEndpoint\":{\"serviceName\":\"gateway\"},\"tags\":{\"apiId\":\"api-x\"}}]";
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
        new RestTemplate().postForEntity("http://127.0.0.1:9411/api/v2/spans", new HttpEntity<>(span, headers), String.class);
        // The time window is one microsecond either side of the span's timestamp, and start and
        // limit page the query.
        String history = "/api/v1/apis/trace/history/ds-trace-history?start=0&limit=500&startTime=" + (now - 1) + "&endTime=" + (now + 1);
        HttpHeaders sse = new HttpHeaders();
        sse.setBearerAuth(admin());
        // Asks for an event stream; the body arrives as "data:[...]" events, each ending in a
        // blank line.
        sse.setAccept(java.util.Collections.singletonList(org.springframework.http.MediaType.TEXT_EVENT_STREAM));
        // Polls until the stream contains this trace, or for at most 10 s.
        String events = await(() -> {
            String body = rest.exchange(history, HttpMethod.GET, new HttpEntity<>(sse), String.class).getBody();
            return body != null && body.contains(traceId) ? body : null;
        });
        assertNotNull(events);
        assertTrue(events.startsWith("data:[{") && events.endsWith("\n\n"));
    }

    @Test
    void chartsGatherTheRowsOfTheirDatasources() {
        assertEquals("分组API数量", ok(HttpMethod.GET, "/api/v1/charts/chart-group-apis", null).get("name").asText());
        // Chart data takes a list of key/value parameters; an empty group value still returns the
        // demo row with 4 APIs.
        JsonNode data = ok(HttpMethod.POST, "/api/v1/charts/chart-group-apis/data", new Object[]{object("key", "group", "value", "")});
        assertEquals("bar", data.get("charts").get("type").asText());
        assertEquals(4, data.get("data").get(0).get("api_count").asInt());
        // An unknown chart id gives a message with status 200.
        assertEquals("图表ID不存在！", ok(HttpMethod.POST, "/api/v1/charts/none/data", new Object[0]).get("message").asText());

        // The configs JSON names one datasource and its x-axis field, as LfChart expects.
        String configs = "{\"datasource\":[{\"id\":\"ds-api-publish\",\"xAxis\":\"test_count\"}],\"charts\":{}}";
        String id = ok(HttpMethod.POST, "/api/v1/charts", object("name", "published", "configs", configs)).get("chart").get("id").asText();
        assertTrue(ok(HttpMethod.GET, "/api/v1/charts?pageSize=50", null).get("content").findValuesAsText("id").contains(id));
        // The rows come from ds-api-publish and include release_count as well as the x-axis field.
        assertTrue(ok(HttpMethod.POST, "/api/v1/charts/" + id + "/data", new Object[0]).get("data").get(0).has("release_count"));
        ok(HttpMethod.DELETE, "/api/v1/charts/" + id, null);
        assertEquals(0, jdbc.queryForObject("select count(*) from lf_chart where id = ?", Integer.class, id));
    }

    @Test
    void pluginsAreListedAndAGroupFilterIsRegisteredAndUnregistered() {
        String cls = "com.bravara.cloud.admin.plugins.ApiGroupFilterPlugin";
        JsonNode groups = ok(HttpMethod.GET, "/api/v1/plugin", null);
        assertTrue(groups.findValuesAsText("cls").containsAll(java.util.Arrays.asList(cls,
                "com.bravara.cloud.admin.plugins.DBPoolPlugin", "com.bravara.cloud.admin.plugins.DataCacheProviderPlugin")));
        // The group filter plugin is listed but not active at start.
        assertFalse(groups.findParents("cls").stream().filter(p -> p.get("cls").asText().equals(cls)).findFirst().get().get("isActivited").asBoolean());
        try {
            // While the plugin is registered, group names come back wrapped in an HTML label.
            ok(HttpMethod.POST, "/api/v1/plugin/register?cls=" + cls, null);
            assertEquals("<span class='label label-primary'>demo</span>",
                    ok(HttpMethod.GET, "/api/v1/apis/groups?search_EQ_name=demo", null).get("content").get(0).get("name").asText());
        } finally {
            ok(HttpMethod.POST, "/api/v1/plugin/unregister?cls=" + cls, null);
        }
        assertEquals("demo", ok(HttpMethod.GET, "/api/v1/apis/groups?search_EQ_name=demo", null).get("content").get(0).get("name").asText());
        // An unknown class is refused with a does-not-exist message.
        assertTrue(call(HttpMethod.POST, "/api/v1/plugin/register?cls=com.example.None", admin(), null).getBody().get("message").asText().contains("does not exist"));
    }
}
