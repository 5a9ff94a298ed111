package com.bravara.cloud.devops;

import com.bravara.cloud.devops.socket.TerminalSocket;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The devops service's jobs over HTTP and its websocket, on the hosts of stubs/hosts.sh (MariaDB, Redis, RabbitMQ,
 * Consul replacement, authorization-server stand-in, Docker Engine API stand-in, SSH on 127.0.0.1:2222). Tokens and
 * the permission cache come from the account service itself: its jar (built earlier in the reactor) runs as a
 * separate process, fills the cache at its start and answers the logins.
 */
@SpringBootTest(classes = DevopsServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DevopsJobsTest {
    private static final String SSH_HOST = "127.0.0.1", SSH_USER = "bravara", SSH_PASSWORD = "bravara";
    private static final int SSH_PORT = 2222;
    private static Process account;
    private static String admin, user;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ConsulClient consul;
    @Autowired
    private AmqpAdmin amqp;
    @Autowired
    private RabbitTemplate rabbit;
    @LocalServerPort
    private int port;
    private final ObjectMapper json = new ObjectMapper();

    @BeforeAll
    static void startTheAccountService() throws Exception {
        File jar = new File("../003_account/target/bravara-account.jar");
        assertTrue(jar.exists(), "build the account module first: " + jar);
        int accountPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            accountPort = socket.getLocalPort();
        }
        account = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", jar.getPath(),
                "--server.port=" + accountPort).redirectErrorStream(true).redirectOutput(new File("target/account.log")).start();
        RestTemplate http = new RestTemplate();
        MultiValueMap<String, String> login = new LinkedMultiValueMap<>();
        login.add("appKey", "devops");
        long until = System.currentTimeMillis() + 180_000;
        while (admin == null) {
            assertTrue(account.isAlive() && System.currentTimeMillis() < until, "account service did not start, see target/account.log");
            try {
                login.set("identifier", "admin");
                login.set("password", "admin123");
                admin = http.postForObject("http://127.0.0.1:" + accountPort + "/api/v1/login", login, JsonNode.class).get("access_token").asText();
            } catch (Exception notYet) {
                Thread.sleep(1000);
            }
        }
        login.set("identifier", "user");
        login.set("password", "user123");
        user = http.postForObject("http://127.0.0.1:" + accountPort + "/api/v1/login", login, JsonNode.class).get("access_token").asText();
    }

    @AfterAll
    static void stopTheAccountService() throws InterruptedException {
        account.destroy();
        account.waitFor(30, TimeUnit.SECONDS);
    }

    /** As DevopsServer.main does with the context it started. */
    @BeforeEach
    void handTheContextToTheTerminal() {
        TerminalSocket.setApplicationContext(context);
    }

    // ---------------------------------------------------------------- helpers

    private static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private ResponseEntity<JsonNode> call(HttpMethod method, String url, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) headers.setBearerAuth(token);
        return rest.exchange(url, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    private JsonNode as(HttpMethod method, String url, Object body) {
        return call(method, url, admin, body).getBody();
    }

    private ObjectNode object(Object... pairs) {
        ObjectNode node = json.createObjectNode();
        for (int i = 0; i < pairs.length; i += 2) node.set((String) pairs[i], json.valueToTree(pairs[i + 1]));
        return node;
    }

    private String machine(String password) {
        return as(HttpMethod.POST, "/api/v1/machine", object("name", unique("m"), "host", SSH_HOST, "port", SSH_PORT,
                "authType", "PASSWORD", "username", SSH_USER, "password", password)).get("machine").get("id").asText();
    }

    private String template(String name, String machineId, ObjectNode... commands) {
        as(HttpMethod.POST, "/api/v1/deploy", object("name", name, "machine", object("id", machineId), "commands", commands));
        return as(HttpMethod.GET, "/api/v1/deploy?search_EQ_name=" + name, null).get("content").get(0).get("id").asText();
    }

    private String module(String context) {
        return as(HttpMethod.POST, "/api/v1/module", object("name", context, "context", context,
                "project", object("id", "project-application"))).get("module").get("id").asText();
    }

    private BlockingQueue<String> terminal(String type, String id, List<WebSocketSession> opened) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        opened.add(new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://127.0.0.1:" + port + "/ws/terminal/" + type + "/" + id).get(10, TimeUnit.SECONDS));
        return received;
    }

    private static String next(BlockingQueue<String> received) throws InterruptedException {
        return received.poll(20, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void machinesAreSavedReadListedAndDeleted() {
        String id = machine("secret");
        assertEquals(SSH_PORT, as(HttpMethod.GET, "/api/v1/machine/" + id, null).get("port").asInt());
        assertTrue(as(HttpMethod.GET, "/api/v1/machine", null).findValuesAsText("id").contains(id));
        assertTrue(as(HttpMethod.DELETE, "/api/v1/machine/" + id, null).get("success").asBoolean());
        assertNull(as(HttpMethod.GET, "/api/v1/machine/" + id, null));
    }

    @Test
    void aKeyIsUploadedDownloadedAndServedAsAStaticFile() {
        byte[] key = ("-----BEGIN RSA PRIVATE KEY-----\n" + unique("k") + "\n-----END RSA PRIVATE KEY-----\n").getBytes(StandardCharsets.UTF_8);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(key) {
            @Override
            public String getFilename() {
                return "id_rsa.pem";
            }
        });
        JsonNode uploaded = as(HttpMethod.POST, "/api/v1/file/pem/upload", form);
        String path = uploaded.get("path").asText();
        assertTrue(path.matches("/pem/id_rsa\\d{18}\\.pem"), path);

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(admin);
        ResponseEntity<byte[]> download = rest.exchange("/api/v1/file/download?path=" + path, HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        assertEquals(new String(key, StandardCharsets.UTF_8), new String(download.getBody(), StandardCharsets.UTF_8));
        assertTrue(download.getHeaders().getContentDisposition().toString().contains(uploaded.get("name").asText()));
        assertEquals(new String(key, StandardCharsets.UTF_8), rest.getForObject("/open/attachment" + path, String.class));
    }

    @Test
    void deployTemplatesAreSavedWithTheirCommandsPagedComposedAndDeleted() {
        String name = unique("t"), id = template(name, machine("secret"), object("cmd", "echo two", "location", 2),
                object("cmd", "echo one", "location", 1));
        JsonNode saved = as(HttpMethod.GET, "/api/v1/deploy/" + id, null);
        assertEquals(2, saved.get("commands").size());
        assertTrue(saved.get("commands").findValuesAsText("cmd").contains("echo two"));

        as(HttpMethod.POST, "/api/v1/deploy/" + id + "/compose", new ObjectNode[]{object("cmd", "echo a"),
                object("cmd", "echo b", "sudo", true), object("cmd", "echo c")});
        JsonNode composed = as(HttpMethod.GET, "/api/v1/deploy/" + id, null).get("commands");
        assertEquals(3, composed.size());
        for (JsonNode command : composed) {
            assertEquals(command.get("cmd").asText(), "echo " + (char) ('a' + command.get("location").asInt() - 1));
        }
        assertTrue(as(HttpMethod.DELETE, "/api/v1/deploy/" + id, null).get("success").asBoolean());
        assertEquals(0, as(HttpMethod.GET, "/api/v1/deploy?search_EQ_name=" + name, null).get("totalElements").asInt());
    }

    @Test
    void moduleConfigIsSavedPerStageSyncedToConsulAndDownloaded() {
        String context = unique("c"), id = module(context);
        assertTrue(as(HttpMethod.GET, "/api/v1/module?projectId=project-application", null).findValuesAsText("id").contains(id));

        as(HttpMethod.POST, "/api/v1/module/" + id + "/saveConfig?config=a: 1", null);
        as(HttpMethod.POST, "/api/v1/module/" + id + "/saveConfig?stageSn=test&config=a: 2", null);
        as(HttpMethod.POST, "/api/v1/module/" + id + "/saveConfig?stageSn=test&config=a: 3", null);
        JsonNode stages = as(HttpMethod.GET, "/api/v1/module/" + id, null).get("moduleStages");
        assertEquals(2, stages.size());
        for (JsonNode stage : stages) {
            assertEquals(stage.get("stage").has("sn") ? "a: 3" : "a: 1", stage.get("config").asText());
        }

        String key = "config/application,test/data", yaml = "x: [1, 2]";
        as(HttpMethod.POST, "/api/v1/module/" + id + "/sync?stageSn=test&config=" + yaml, null);
        GetValue stored = consul.getKVValue(key).getValue();
        assertEquals("x:\n- 1\n- 2\n", stored.getDecodedValue());
        assertEquals(stored.getDecodedValue(), as(HttpMethod.GET, "/api/v1/module/" + id + "/download?stageSn=test", null).get("config").asText());
        as(HttpMethod.POST, "/api/v1/module/" + id + "/sync?stageSn=test&config=", null);
        assertNull(consul.getKVValue(key).getValue());

        String template = template(unique("t"), machine("secret"));
        as(HttpMethod.POST, "/api/v1/module/" + id + "/compose", new ObjectNode[]{object("id", template)});
        assertEquals(template, as(HttpMethod.GET, "/api/v1/module/" + id, null).get("moduleTemplates").get(0).get("template").get("id").asText());
        assertTrue(as(HttpMethod.DELETE, "/api/v1/module/" + id, null).get("success").asBoolean());
        assertNull(as(HttpMethod.GET, "/api/v1/module/" + id, null));
    }

    private String state(String name) {
        for (JsonNode container : as(HttpMethod.GET, "/api/v1/container", null)) {
            if (container.get("Names").get(0).asText().equals("/" + name)) return container.get("State").asText();
        }
        return null;
    }

    @Test
    void containersAreListedAndActedOnThroughTheDockerApi() {
        as(HttpMethod.POST, "/api/v1/container/bravara-nginx/start", null);
        assertEquals("running", state("bravara-nginx"));
        assertTrue(as(HttpMethod.POST, "/api/v1/container/bravara-nginx/stop", null).get("success").asBoolean());
        assertEquals("exited", state("bravara-nginx"));
        assertTrue(as(HttpMethod.POST, "/api/v1/container/bravara-nginx/start", null).get("success").asBoolean());
        assertEquals("running", state("bravara-nginx"));
    }

    @Test
    void theMonitorPageGivesZipkinsAddressAndTheHystrixDashboardOpens() {
        assertEquals("http://127.0.0.1:9411/", as(HttpMethod.GET, "/api/v1/monitor", null).get("zipkinUrl").asText());
        ResponseEntity<String> dashboard = rest.getForEntity("/hystrix", String.class);
        assertEquals(HttpStatus.OK, dashboard.getStatusCode());
        assertTrue(dashboard.getBody().contains("Hystrix Dashboard"));
    }

    @Test
    void theMachineTerminalRunsWhatItIsSentOverSsh() throws Exception {
        List<WebSocketSession> opened = new ArrayList<>();
        try {
            BlockingQueue<String> terminal = terminal("MACHINE", machine(SSH_PASSWORD), opened);
            assertTrue(next(terminal).startsWith("Welcome"));
            String word = unique("w");
            opened.get(0).sendMessage(new TextMessage("echo " + word + "; whoami"));
            assertEquals(word, next(terminal));
            assertEquals(SSH_USER, next(terminal));
        } finally {
            for (WebSocketSession session : opened) session.close();
        }
    }

    @Test
    void aDeployTemplateRunsItsCommandsInOrderOverSshAndIsLogged() throws Exception {
        // exclusive, not auto-deleted: each timed receive consumes and cancels
        Queue queue = new Queue(unique("devops-log-"), false, true, false);
        amqp.declareQueue(queue);
        amqp.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("bravara-log")).with("#"));
        String id = template(unique("t"), machine(SSH_PASSWORD), object("cmd", "echo second", "location", 2),
                object("cmd", "echo first", "location", 1));
        List<WebSocketSession> opened = new ArrayList<>();
        try {
            BlockingQueue<String> terminal = terminal("DEPLOY", id, opened);
            assertTrue(next(terminal).startsWith("Welcome"));
            assertEquals("first", next(terminal));
            assertEquals("second", next(terminal));
            assertEquals("Finished", next(terminal));
        } finally {
            for (WebSocketSession session : opened) session.close();
        }
        Message log;
        do {
            log = rabbit.receive(queue.getName(), 10000);
            assertNotNull(log);
        } while (!new String(log.getBody(), StandardCharsets.UTF_8).contains("命令模板Id:" + id));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void aWrongPasswordEndsTheTerminalWithTheCodesError() throws Exception {
        List<WebSocketSession> opened = new ArrayList<>();
        try {
            BlockingQueue<String> terminal = terminal("MACHINE", machine("wrong"), opened);
            assertTrue(next(terminal).startsWith("Welcome"));
            assertEquals("Connection error", next(terminal));
        } finally {
            for (WebSocketSession session : opened) session.close();
        }
    }

    @Test
    void anUnknownContainerGivesDockersError() {
        JsonNode answer = as(HttpMethod.POST, "/api/v1/container/" + unique("none") + "/start", null);
        assertEquals(404, answer.get("code").asInt());
        assertTrue(answer.get("message").asText().startsWith("No such container"));
    }

    @Test
    void namesAreUniqueAndWhatIsInUseStays() {
        String machine = machine("secret");
        String name = as(HttpMethod.GET, "/api/v1/machine/" + machine, null).get("name").asText();
        ResponseEntity<JsonNode> repeated = call(HttpMethod.POST, "/api/v1/machine", admin, object("name", name, "host", SSH_HOST));
        assertEquals(HttpStatus.BAD_REQUEST, repeated.getStatusCode());
        assertEquals("主机\"" + name + "\"已存在", repeated.getBody().get("message").asText());

        String templateName = unique("t"), template = template(templateName, machine);
        assertEquals("模板\"" + templateName + "\"已存在", as(HttpMethod.POST, "/api/v1/deploy", object("name", templateName)).get("message").asText());
        assertEquals("已关联部署模板，禁止删除", as(HttpMethod.DELETE, "/api/v1/machine/" + machine, null).get("message").asText());

        String context = unique("c"), module = module(context);
        assertEquals("模块\"" + context + "\"已存在", as(HttpMethod.POST, "/api/v1/module", object("name", "again",
                "context", context, "project", object("id", "project-application"))).get("message").asText());
        as(HttpMethod.POST, "/api/v1/module/" + module + "/compose", new ObjectNode[]{object("id", template)});
        assertEquals("已关联项目模板，禁止删除", as(HttpMethod.DELETE, "/api/v1/deploy/" + template, null).get("message").asText());
        assertTrue(as(HttpMethod.GET, "/api/v1/deploy/" + template, null).has("id"));
    }

    @Test
    void theApisNeedATokenAndTheirButtons() {
        ResponseEntity<JsonNode> anonymous = call(HttpMethod.GET, "/api/v1/machine", null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, anonymous.getStatusCode());
        assertEquals("非授信凭证", anonymous.getBody().get("message").asText());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "/api/v1/machine", user, null).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "/api/v1/container/bravara-redis/stop", user, null).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "/api/v1/module/none/sync?config=a: 1", user, null).getStatusCode());
        assertEquals("running", state("bravara-redis"));
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "/api/v1/monitor", user, null).getStatusCode());
    }
}
