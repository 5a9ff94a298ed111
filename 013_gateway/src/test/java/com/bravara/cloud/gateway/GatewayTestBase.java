/*
 * Gives the gateway tests a JVM-local HTTP backend started before all tests, API definitions named
 * after a per-run prefix, and a way to publish them and wait for the gateway's answer. Publishing
 * writes or removes the route in the stage's Redis hash, then sends an event carrying a fresh id
 * and reads acknowledgements from a temporary queue until one with that id arrives. Requests go
 * through the gateway via TestRestTemplate, and every body is parsed as JSON. After all tests the
 * backend stops, and entries of this run are deleted from every stage hash, but only once api()
 * has set the static cache reference.
 */
package com.bravara.cloud.gateway;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.listener.ApiMessageStreamBinder;
import com.bravara.cloud.kit.KeyValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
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

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * What the gateway tests share, on the hosts of stubs/hosts.sh: the gateway on a random port, a small HTTP backend in
 * this JVM, and publishing as the admin console does (the Redis hash bravara:api:routes:&lt;STAGE&gt; plus a message on
 * the route stream, whose acknowledgement is awaited).
 */
@SpringBootTest(classes = ZuulGatewayServer.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
abstract class GatewayTestBase {
    /**
     * "t" followed by the first six characters of a random UUID, e.g. "t3f9a1c"; it prefixes API
     * serial numbers, paths and queue names so cleanup touches only this run's entries.
     */
    static final String RUN = "t" + UUID.randomUUID().toString().substring(0, 6);
    /** the authorization-server stand-in (stubs/uaa), where the SDK also takes its token */
    static final String UAA = "http://localhost:8215/uaa";
    /**
     * Shared mapper that builds the backend's bodies and parses acknowledgements and gateway
     * responses.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Counts every request the backend serves across all tests, so a test can compare the count
     * before and after a call to see whether it reached the backend.
     */
    static final AtomicInteger HITS = new AtomicInteger();
    /**
     * Numbers the APIs built by api(), giving serial numbers RUN-1, RUN-2 and so on.
     */
    static final AtomicInteger APIS = new AtomicInteger();
    static HttpServer backend;
    static String backendUrl;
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

    @BeforeAll
    static void backend() throws IOException {
        // /echo/** answers its path, query and a hit count; /slow after 2 s; /fail 500 with a message
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding port 0 lets the system choose a free port; the real one is read back here.
        backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The delay runs on the handler's thread; the cached pool set below keeps other
            // requests from waiting behind it.
            if (path.startsWith("/slow")) sleep(2000);
            int status = path.startsWith("/fail") ? 500 : 200;
            // With no query string, getQuery() is null and the node gets a JSON null; the hit
            // count is taken before the response is sent.
            byte[] body = JSON.createObjectNode().put("path", path).put("query", exchange.getRequestURI().getQuery())
                    .put("hits", HITS.incrementAndGet()).put("message", status == 500 ? "boom" : "ok")
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact body length is sent as the content length, so the body is written without
            // chunking.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Without an executor the server handles every exchange on its single dispatcher thread.
        backend.setExecutor(Executors.newCachedThreadPool());
        backend.start();
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
        if (routes != null) {
            // Deletes, from every stage's hash, only the fields whose serial number starts with
            // RUN; no route event is sent for them.
            Stream.of(Stage.values()).forEach(stage -> routes.keys("bravara:api:routes:" + stage).stream()
                    .filter(sn -> sn.startsWith(RUN)).forEach(sn -> routes.remove("bravara:api:routes:" + stage, sn)));
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls every 500 ms until done holds or the deadline passes, then tests once more and fails
     * with the last value; e.g. 5 seconds allows about ten polls after the first read.
     */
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
    BaseApi api(String path, String... urls) {
        routes = apiCache;
        String sn = RUN + "-" + APIS.incrementAndGet();
        // The path is prefixed with /RUN, so routes of separate runs have different paths.
        BaseApi api = new BaseApi().setSn(sn).setName(sn).setPath("/" + RUN + path).setStage(Stage.RELEASE)
                .setHttpMethod(org.springframework.http.HttpMethod.GET).setParamMode(ParamMode.PASSTHROUGH)
                .setBaseApiRoutes(Stream.of(urls).map(url -> new BaseApiRoute().setUrl(url)).collect(Collectors.toList()));
        // The id is set to the serial number, so both identify the API.
        return api.setId(sn);
    }

    /** Publishes as the admin console does and returns the gateway's acknowledgement. */
    JsonNode publish(ApiEventMessage.Type type, BaseApi api) {
        String key = "bravara:api:routes:" + api.getStage();
        // The hash is changed before the event is sent, so it already holds the new state when the
        // message goes out.
        if (ApiEventMessage.Type.REMOVE.equals(type)) {
            apiCache.remove(key, api.getSn());
        } else {
            apiCache.put(key, api.getSn(), api);
        }
        return send(new ApiEventMessage().setType(type).setApi(api));
    }

    JsonNode send(ApiEventMessage message) {
        // The queue is bound before the event is sent, so an acknowledgement published right away
        // is not missed.
        String queue = listen("bravara-api-route-ack");
        String id = UUID.randomUUID().toString();
        binder.apiRouteStreamOutput().send(message.setId(id).toMessage());
        // Acknowledgements of other messages on the queue are consumed and skipped.
        JsonNode ack = receive(queue, node -> id.equals(node.path("id").asText()));
        amqp.deleteQueue(queue);
        return ack;
    }

    /** A queue of this connection on the exchange of a stream destination (kept between receives). */
    String listen(String destination) {
        // Non-durable, exclusive to this connection and not auto-deleted, so it survives between
        // receives until deleted.
        String queue = amqp.declareQueue(new Queue(RUN + "-" + UUID.randomUUID(), false, true, false));
        // The wildcard routing key binds the queue to the exchange named by destination for every
        // routing key.
        amqp.declareBinding(new Binding(queue, Binding.DestinationType.QUEUE, destination, "#", null));
        return queue;
    }

    JsonNode receive(String queue, Predicate<JsonNode> wanted) {
        // A 30-second deadline checked after each receive, which waits at most one second.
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
        // fail is generic and always throws, so it can stand as the return value.
        return fail("nothing wanted arrived on " + queue);
    }

    /** The body read as JSON whatever the content type (a mock or a cached answer has none). */
    ResponseEntity<JsonNode> call(HttpMethod method, String path, HttpHeaders headers, Object body) {
        // Reading the body as a String keeps the response independent of its content type.
        ResponseEntity<String> response = rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
        try {
            // String.valueOf turns a missing body into "null", which parses as a JSON null node
            // rather than failing.
            return new ResponseEntity<>(JSON.readTree(String.valueOf(response.getBody())), response.getHeaders(), response.getStatusCode());
        } catch (IOException e) {
            return fail(response.getBody());
        }
    }

    ResponseEntity<JsonNode> get(String path, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Headers come as name and value pairs, e.g. get("/x", "A", "1", "B", "2"); a trailing
        // name without a value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) httpHeaders.add(headers[i], headers[i + 1]);
        return call(HttpMethod.GET, path, httpHeaders, null);
    }

    static KeyValue keyValue(String key, String value) {
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(key);
        keyValue.setValue(value);
        return keyValue;
    }

    static ParameterDTO param(String name, ParamType type) {
        return new ParameterDTO().setName(name).setType(type);
    }
}
