/*
 * Extends the kit OkHttp client with a lazily created singleton, per-call timeout overrides,
 * optional Brave tracing and automatic retries. The invoke overloads fill in defaults in turn: no
 * per-call properties, then the current Tracing, then the retry count from getMaxAutoRetries,
 * before the four-argument form does the work. That form turns the OkHttp response into a
 * ClientResponse and reads the whole body into memory, so the body stays usable after the response
 * closes. It also scans error bodies for a JSON message field. Failures are retried at once, and
 * when no retries remain they become a timeout or error ClientResponse rather than an exception.
 */
package com.bravara.cloud.core.http;

import brave.Tracing;
import brave.okhttp3.TracingCallFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.config.properties.RibbonProperties;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.StreamUtils;

/**
 * OKHttpClient
 *
 * @see com.bravara.cloud.kit.http.OKHttpClient
 */
public class OKHttpClient extends com.bravara.cloud.kit.http.OKHttpClient {
    private static final Logger log = LoggerFactory.getLogger(OKHttpClient.class);
    /**
     * Default Ribbon settings used by getInstance; the static block replaces them with the
     * context's RibbonProperties bean when one can be obtained.
     */
    private static RibbonProperties properties = new RibbonProperties();

    static {
        // This runs at class load, so getInstance uses whatever bean existed then; if the lookup
        // throws, the error is logged and the defaults remain.
        if (ClassUtils.isPresent("com.bravara.cloud.config.properties.RibbonProperties", OKHttpClient.class.getClassLoader())) {
            try {
                properties = Optional.ofNullable(ApplicationContextHold.getBean(RibbonProperties.class)).orElse(properties);
                log.debug("Loaded ribbon properties: {}", JSON.obj2json(properties));
            } catch (Exception e) {
                log.error("RibbonProperties 未注入", e);
            }
        }
    }

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built client to
     * other threads.
     */
    private static volatile OKHttpClient instance = null;

    public OKHttpClient(RibbonProperties properties) {
        super(properties);
    }

    /**
     * Created at most once, using the properties resolved when the class was loaded.
     */
    public static OKHttpClient getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (OKHttpClient.class) {
                if (Objects.isNull(instance)) {
                    instance = new OKHttpClient(properties);
                }
            }
        }
        return instance;
    }

    /**
     * 调用
     *
     * @param request 包装后的获取ClientRequest
     * @return com.bravara.cloud.kit.http.ClientResponse
     */
    public final ClientResponse invoke(ClientRequest request) {
        // With null properties, getOkHttpClient uses the shared client unchanged.
        return invoke(request, null);
    }

    /**
     * 调用
     *
     * @param request    包装后的获取ClientRequest
     * @param properties ribbon配置
     * @return com.bravara.cloud.kit.http.ClientResponse
     */
    public final ClientResponse invoke(ClientRequest request, RibbonProperties properties) {
        // Tracing.current() is null when no Brave tracing is set up, and then the call is made
        // untraced.
        return invoke(request, properties, Tracing.current());
    }

    /**
     * 调用
     *
     * @param request    包装后的获取ClientRequest
     * @param properties ribbon配置
     * @param tracing    Zipkin Tracing
     * @return com.bravara.cloud.kit.http.ClientResponse
     */
    public final ClientResponse invoke(ClientRequest request, RibbonProperties properties, Tracing tracing) {
        return invoke(request, properties, tracing, getMaxAutoRetries(properties));
    }

    /**
     * HTTP调用
     *
     * @param request         包装后的获取ClientRequest
     * @param properties      ribbon配置
     * @param tracing         Zipkin Tracing
     * @param maxAutoRetries  最大重试次数
     * @return com.bravara.cloud.kit.http.ClientResponse
     */
    public final ClientResponse invoke(ClientRequest request, RibbonProperties properties, Tracing tracing, int maxAutoRetries) {
        ClientResponse result;
        try {
            OkHttpClient client = getOkHttpClient(properties);
            // Wrapping the client in TracingCallFactory creates spans and propagates trace headers
            // for this call.
            Call.Factory factory = Objects.nonNull(tracing) ? TracingCallFactory.create(tracing, client) : client;
            Call call = factory.newCall(buildRequest(request));
            try (Response response = call.execute()) {
                ClientResponse clientResponse = new ClientResponse()
                        .setStatusCode(response.code())
                        .setHeaders(toHttpHeaders(response.headers()));

                final ResponseBody body = response.body();
                // isSuccessful covers status codes 200 to 299. The body is copied into a byte
                // array because it cannot be read once try-with-resources closes the response.
                if (response.isSuccessful()) {
                    result = clientResponse
                            .setSuccessful(true)
                            .setBody(Objects.nonNull(body) ? new ByteArrayInputStream(body.bytes()) : StreamUtils.emptyInput());
                } else {
                    byte[] buff = Objects.nonNull(body) ? body.bytes() : new byte[0];
                    String message = "";
                    try {
                        // For example, an error body {"message":"not found"} sets message to not
                        // found; any other body leaves message empty.
                        JsonNode jsonNode = JSON.read(buff);
                        if (Objects.nonNull(jsonNode) && jsonNode.has("message")) {
                            message = jsonNode.get("message").asText();
                        }
                    } catch (Exception parseError) {
                        // A body that is not JSON carries no message; the status and body are kept.
                        log.debug("Error body is not JSON", parseError);
                    }

                    result = clientResponse
                            .setSuccessful(false)
                            .setMessage(message)
                            .setBody(new ByteArrayInputStream(buff));
                }
            }
        } catch (Exception e) {
            // Any exception triggers a retry, including one from reading the error body.
            // Retries run immediately and recursively, so maxAutoRetries 2 allows up to 3
            // attempts.
            if (maxAutoRetries > 0) {
                log.error("The request has been aborted and is being retried");
                result = invoke(request, properties, tracing, maxAutoRetries - 1);
            } else {
                // Once no retries remain, socket timeouts and connection failures map to
                // requestTimeout, and every other exception maps to an error response that carries
                // its message.
                result = Optional.of(e)
                        .filter(it -> it instanceof SocketTimeoutException || it instanceof ConnectException)
                        .map(it -> ClientResponse.requestTimeout())
                        .orElse(ClientResponse.error("The request has been aborted: " + e.getMessage()));
            }
        }
        return result;
    }

    /**
     * 动态OKHttpClient
     *
     * @param properties ribbon配置
     * @return okhttp3.OkHttpClient
     */
    private OkHttpClient getOkHttpClient(RibbonProperties properties) {
        // newBuilder shares the base client's connection pool and dispatcher while overriding, for
        // this call only, the connect and read timeouts (in milliseconds) and redirect following.
        return Objects.nonNull(properties) ?
                client.newBuilder()
                        .connectTimeout(properties.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(properties.getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(properties.isFollowRedirects())
                        .build() :
                client;
    }
}
