/*
 * Runs OKHttpClient and ApacheHttpClient against a JDK HttpServer on a free loopback port, started
 * once for the class. Its handlers echo each request as JSON, fail with 400 or 404, answer without
 * a body, or close the connection while counting attempts. The tests check how queries, headers
 * and bodies are sent, how error bodies and messages are kept, the sync and async paths, and that
 * an unreachable port becomes a 408 response instead of an exception. The server, its base URL and
 * the drop counter are static and shared by all tests; base is only set once the server has
 * started.
 */
package com.bravara.cloud.kit.http;

import com.bravara.cloud.kit.json.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OKHttpClientTest {
    /**
     * Nothing normally listens on port 1 of the loopback address, so connections there are refused
     * at once.
     */
    private static final String UNREACHABLE = "http://127.0.0.1:1/echo";
    private static HttpServer server;
    private static String base;
    /**
     * Counts attempts at /drop across all tests; the Apache test resets it with getAndSet(0)
     * before comparing.
     */
    private static final AtomicInteger DROPPED = new AtomicInteger();
    /**
     * A fresh client with default ConnectProperties for each test instance.
     */
    private final OKHttpClient client = new OKHttpClient(new ConnectProperties());

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port; the real port is read back after start to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes what arrived as JSON.
        server.createContext("/echo", exchange -> reply(exchange, 200, JSON.JSONObject()
                .put("method", exchange.getRequestMethod())
                .put("query", exchange.getRequestURI().getRawQuery())
                .put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"))
                .put("test", exchange.getRequestHeaders().getFirst("X-Test"))
                .put("body", StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .toString()));
        // A JSON error body whose message field the client exposes through getMessage.
        server.createContext("/fail", exchange -> reply(exchange, 400, "{\"message\":\"bad input\"}"));
        // A plain-text error, to show bodies that are not JSON are kept as they are.
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "not found"));
        // Answers with no body and the query it got in a header.
        server.createContext("/head", exchange -> {
            exchange.getResponseHeaders().add("X-Query", exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Counts each attempt and closes the connection without an answer.
        server.createContext("/drop", exchange -> {
            DROPPED.incrementAndGet();
            // Closing without sending headers drops the connection with no answer, so the client
            // gets a failure rather than a status.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json", body);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // The body length has to go out with the headers before the body is written; closing the
        // stream finishes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Test
    void getSendsQueryAndHeaders() {
        // For a GET the query goes into the URL and X-Test is sent as given, as the echo shows.
        ClientResponse response = client.invoke(new ClientRequest().path(base + "/echo")
                .addQuery("q", "v1").addHeader("X-Test", "yes"));
        assertThat(response.isSuccessful()).isTrue();
        assertThat(response.getStatusCode()).isEqualTo(200);
        assertThat(response.getHeaders().getContentType().toString()).isEqualTo("application/json");
        JsonNode echo = response.getJsonNode();
        assertThat(echo.get("method").asText()).isEqualTo("GET");
        assertThat(echo.get("query").asText()).isEqualTo("q=v1");
        assertThat(echo.get("test").asText()).isEqualTo("yes");
    }

    @Test
    void postSendsJsonBodyOrFormFromQueries() {
        JsonNode json = client.invoke(new ClientRequest().method(HttpMethod.POST).path(base + "/echo")
                .addHeader("Content-Type", "application/json").addQuery("q", "v1")
                .body("{\"a\":1}".getBytes(StandardCharsets.UTF_8))).getJsonNode();
        // Because a body is set, the query stays in the URL and the body is sent unchanged with
        // the given content type.
        assertThat(json.get("query").asText()).isEqualTo("q=v1");
        assertThat(json.get("contentType").asText()).isEqualTo("application/json");
        assertThat(json.get("body").asText()).isEqualTo("{\"a\":1}");

        // Without a body the queries become a form; empty values are left out.
        JsonNode form = client.invoke(new ClientRequest().method(HttpMethod.POST).path(base + "/echo")
                .addQuery("a", "1").addQuery("b", "")).getJsonNode();
        assertThat(form.get("contentType").asText()).isEqualTo("application/x-www-form-urlencoded");
        // b has an empty value, so only a=1 reaches the form body.
        assertThat(form.get("body").asText()).isEqualTo("a=1");
        // The URL carries no query once the queries became the form, so the echoed raw query is
        // JSON null.
        assertThat(form.get("query").isNull()).isTrue();
    }

    @Test
    void errorStatusKeepsBodyAndMessage() {
        ClientResponse response = client.invoke(new ClientRequest().path(base + "/fail"));
        assertThat(response.isSuccessful()).isFalse();
        assertThat(response.getStatusCode()).isEqualTo(400);
        // The message is taken from the JSON body's message field, while the raw body is kept as
        // well.
        assertThat(response.getMessage()).isEqualTo("bad input");
        assertThat(response.getResponseBody()).isEqualTo("{\"message\":\"bad input\"}");
    }

    @Test
    void plainTextErrorKeepsStatusAndBody() {
        ClientResponse response = client.invoke(new ClientRequest().path(base + "/missing"));
        assertThat(response.getStatusCode()).isEqualTo(404);
        // A non-JSON error body is kept verbatim along with its status.
        assertThat(response.getResponseBody()).isEqualTo("not found");
    }

    @Test
    void headSendsQueryInUrl() {
        ClientResponse response = client.invoke(new ClientRequest().method(HttpMethod.HEAD).path(base + "/head").addQuery("q", "v1"));
        assertThat(response.getStatusCode()).isEqualTo(200);
        // HEAD sends no body, so the query goes into the URL, as the header echoed back shows.
        assertThat(response.getHeaders().getFirst("X-Query")).isEqualTo("q=v1");
    }

    @Test
    void apacheClientRetriesEveryCall() {
        ApacheHttpClient apache = new ApacheHttpClient().retry(1);
        // Every attempt is dropped, so the call ends in a 500 response instead of an exception.
        assertThat(apache.invoke(base + "/drop").getStatusCode()).isEqualTo(500);
        int firstCall = DROPPED.getAndSet(0);
        apache.invoke(base + "/drop");
        // A second call on the same client makes as many attempts as the first, so the retry
        // setting applies to each call, not just the first.
        assertThat(DROPPED.get()).isEqualTo(firstCall);
    }

    @Test
    void asyncCallsReportThroughCallBack() throws Exception {
        // The callback completes the future, so the test waits up to 5 seconds for the response.
        ClientResponse response = sendAsync(new ClientRequest().path(base + "/echo").addQuery("q", "async")).get(5, TimeUnit.SECONDS);
        assertThat(response.isSuccessful()).isTrue();
        assertThat(response.getJsonNode().get("query").asText()).isEqualTo("q=async");

        CompletableFuture<ClientResponse> failure = sendAsync(new ClientRequest().path(UNREACHABLE));
        // A refused connection reaches onFailure; get wraps it in an ExecutionException whose
        // cause is the ConnectException.
        assertThatThrownBy(() -> failure.get(5, TimeUnit.SECONDS)).hasCauseInstanceOf(ConnectException.class);

        // invokeAsync hands back the ClientResponse itself, not a future.
        assertThat(client.invokeAsync(new ClientRequest().path(base + "/echo")).getJsonNode().get("method").asText()).isEqualTo("GET");
    }

    @Test
    void unreachableHostGivesRequestTimeout() {
        ConnectProperties retryOnce = new ConnectProperties();
        retryOnce.setMaxAutoRetries(1);
        for (ClientResponse response : new ClientResponse[]{
                client.invoke(new ClientRequest().path(UNREACHABLE), retryOnce),
                client.invokeAsync(new ClientRequest().path(UNREACHABLE))}) {
            assertThat(response.isSuccessful()).isFalse();
            assertThat(response.getStatusCode()).isEqualTo(408);
            assertThat(response.getJsonNode().get("code").asInt()).isEqualTo(408);
            assertThat(response.getMessage()).isEqualTo("Request Timeout");
        }
    }

    /**
     * Hands the outcome of executeAsync to a ClientCallBack, which completes the returned future.
     */
    private CompletableFuture<ClientResponse> sendAsync(ClientRequest request) {
        CompletableFuture<ClientResponse> result = new CompletableFuture<>();
        ClientCallBack callBack = new ClientCallBack() {
            @Override
            public void onSuccess(ClientResponse response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Exception e) {
                result.completeExceptionally(e);
            }
        };
        // The success and failure lambdas both go through the callback, which completes result, so
        // callers can wait on the future with a timeout.
        client.executeAsync(request, null).addCallback(callBack::onSuccess, ex -> callBack.onFailure((Exception) ex));
        return result;
    }
}
