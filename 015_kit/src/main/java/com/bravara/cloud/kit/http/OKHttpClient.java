package com.bravara.cloud.kit.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.kit.json.JSON;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.collections.MapUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.SettableListenableFuture;

public class OKHttpClient {
    private final static Logger log = LoggerFactory.getLogger(OKHttpClient.class);
    private static volatile OKHttpClient instance;
    protected OkHttpClient client;

    public OKHttpClient(ConnectProperties connectProperties) {
        init(connectProperties);
    }

    /**
     * 单例模式
     *
     * @return 实例
     */
    public static OKHttpClient getInstance() {
        // The field is volatile so a thread that skips the lock never sees a partly built
        // instance. The shared instance always uses default ConnectProperties.
        if (instance == null) {
            synchronized (OKHttpClient.class) {
                if (instance == null) {
                    instance = new OKHttpClient(new ConnectProperties());
                }
            }
        }
        return instance;
    }

    /**
     * initialize HttpClient
     *
     * @param connectProperties HTTP client properties config.
     */
    public void init(ConnectProperties connectProperties) {
        Dispatcher dispatcher = new Dispatcher();
        // OkHttp rejects values below 1 here, so both connection limits must be at least 1.
        dispatcher.setMaxRequests(connectProperties.getMaxTotalConnections());
        dispatcher.setMaxRequestsPerHost(connectProperties.getMaxConnectionsPerHost());
        // Calling init again replaces the client; calls already created keep the old one. All
        // timeouts are in milliseconds.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connectProperties.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(connectProperties.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(connectProperties.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .followRedirects(connectProperties.isFollowRedirects())
                .dispatcher(dispatcher)
                .build();
    }

    /**
     * Call http request
     *
     * @param request ClientRequest
     * @param config  Timeout config
     * @return Okhttp3.Call
     */
    private Call call(ClientRequest request, ConnectProperties config) {
        // newBuilder() shares the connection pool and dispatcher of the base client, so per-call
        // timeouts do not open a new pool. The write timeout is not overridden and keeps the base
        // client's value.
        return (config != null ?
                /**
                 * connection pool reuse by copy
                 */
                client.newBuilder()
                        .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                        .followRedirects(config.isFollowRedirects())
                        .build().newCall(buildRequest(request))
                : client.newCall(buildRequest(request)));
    }

    /**
     * Http synchronous invoke
     *
     * @param request HTTP client request parameter.
     * @return HTTP client response result.
     */
    public ClientResponse invoke(ClientRequest request) {
        return invoke(request, null);
    }

    /**
     * Http synchronous invoke
     *
     * @param request        HTTP client request parameter.
     * @param connectConfigs HTTP client properties config.
     * @return HTTP client response result.
     */
    public ClientResponse invoke(ClientRequest request, ConnectProperties connectConfigs) {
        return invoke(request, connectConfigs, getMaxAutoRetries(connectConfigs));
    }

    /**
     * Http synchronous invoke
     *
     * @param request         HTTP client request parameter.
     * @param connectConfigs  HTTP client properties config.
     * @param maxAutoRequests Number of automatic retry requests
     * @return HTTP client response result.
     */
    public ClientResponse invoke(ClientRequest request, ConnectProperties connectConfigs, int maxAutoRequests) {
        try (Response response = call(request, connectConfigs).execute()) {
            ClientResponse clientResponse = new ClientResponse()
                    .setStatusCode(response.code())
                    .setHeaders(toHttpHeaders(response.headers()));

            ResponseBody body = response.body();
            if (response.isSuccessful()) {
                return clientResponse
                        .setSuccessful(true)
                        .setBody((body != null ? new ByteArrayInputStream(body.bytes()) : StreamUtils.emptyInput()));
            }

            // A body that is not valid JSON leaves the message empty, so the status code and body
            // are still returned to the caller.
            byte[] errors = body != null ? body.bytes() : new byte[0];
            String message = "";
            try {
                JsonNode json = JSON.read(errors);
                message = json.has("message") ? json.get("message").asText() : "";
            } catch (Exception ex) {
                log.debug("The error body is not valid JSON");
            }
            return clientResponse
                    .setSuccessful(false)
                    .setMessage(message)
                    .setBody(new ByteArrayInputStream(errors));
        } catch (Exception e) {
            if (maxAutoRequests > 0) {
                log.error("The request has been aborted and is being retried");
                // Each retry lowers the count by one, so the total number of calls is
                // maxAutoRequests + 1; a value of 2 allows up to 3 attempts. Any exception is
                // retried, not only timeouts.
                return invoke(request, connectConfigs, maxAutoRequests - 1);
            }
            return Optional.of(e).filter(ex -> ex instanceof SocketTimeoutException || ex instanceof ConnectException)
                    .map(ex -> ClientResponse.requestTimeout())
                    .orElse(ClientResponse.error("The request has been aborted: " + e.getMessage()));
        }
    }

    /**
     * Http asynchronous invoke
     *
     * @param request HTTP client request parameter.
     * @return HTTP client response result.
     */
    public ClientResponse invokeAsync(ClientRequest request) {
        return invokeAsync(request, null);
    }

    /**
     * Http asynchronous invoke
     *
     * @param request        HTTP client request parameter.
     * @param connectConfigs HTTP client properties config.
     * @return HTTP client response result.
     */
    public ClientResponse invokeAsync(ClientRequest request, ConnectProperties connectConfigs) {
        return invokeAsync(request, connectConfigs, getMaxAutoRetries(connectConfigs));
    }

    /**
     * Http asynchronous invoke
     *
     * @param request         HTTP client request parameter.
     * @param connectConfigs  HTTP client properties config.
     * @param maxAutoRequests Number of automatic retry requests
     * @return HTTP client response result.
     */
    public ClientResponse invokeAsync(ClientRequest request, ConnectProperties connectConfigs, int maxAutoRequests) {
        try {
            return executeAsync(request, connectConfigs).get();
        } catch (InterruptedException | ExecutionException e) {
            if (maxAutoRequests > 0) {
                log.error("The request has been aborted and is being retried");
                return invokeAsync(request, connectConfigs, maxAutoRequests - 1);
            }
            // The call's own exception is the cause of the ExecutionException.
            return Optional.of(e).map(Throwable::getCause).filter(ex -> ex instanceof SocketTimeoutException || ex instanceof ConnectException)
                    .map(ex -> ClientResponse.requestTimeout())
                    .orElse(ClientResponse.error("The request has been aborted: " + e.getMessage()));
        }
    }

    /**
     * Http parallel invoke, requests not yet started are skipped once a response carries Content-Disposition
     *
     * @param clientRequests HTTP client request parameter list.
     * @return HTTP client response result list.
     */
    public List<ClientResponse> invokeAsync(List<ClientRequest> clientRequests) {
        return invokeAsync(clientRequests, null);
    }

    /**
     * Http parallel invoke, requests not yet started are skipped once a response carries Content-Disposition
     *
     * @param clientRequests HTTP client request parameter list.
     * @param connectConfigs HTTP client properties config.
     * @return HTTP client response result list.
     */
    public List<ClientResponse> invokeAsync(List<ClientRequest> clientRequests, ConnectProperties connectConfigs) {
        List<ClientResponse> clientResponses = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger latch = new AtomicInteger(clientRequests.size());
        AtomicBoolean hasDisposition = new AtomicBoolean(false);
        // The filter is checked as each element is mapped, so the flag only skips requests whose
        // task has not yet been created. Tasks already submitted still run and still add their
        // responses.
        CompletableFuture[] tasks = clientRequests.stream().filter(x -> !hasDisposition.get()).map(request -> CompletableFuture
                .supplyAsync(() -> executeAsync(request, connectConfigs))
                .thenApply(future -> {
                    try {
                        return future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        // A failed request becomes an error entry, so one failure never makes the
                        // join below throw.
                        return ClientResponse.error(e.getMessage());
                    }
                })
                .thenAccept(response -> {
                    // Once a response carries Content-Disposition the flag stays set; later
                    // responses never clear it.
                    if (response.getHeaders().containsKey("Content-Disposition")) {
                        hasDisposition.set(true);
                    }
                    // Responses are added in completion order, not request order, so callers
                    // cannot match entries to requests by index.
                    clientResponses.add(response);
                })
                .thenRun(latch::getAndDecrement)
        ).toArray(CompletableFuture[]::new);
        // Blocks until every created task has finished, so the returned list is complete.
        CompletableFuture.allOf(tasks).join();

        return clientResponses;
    }

    /**
     * Http asynchronous invoke
     *
     * @param request        HTTP client request parameter.
     * @param connectConfigs HTTP client properties config.
     * @return ListenableFuture<ClientResponse>
     */
    public ListenableFuture<ClientResponse> executeAsync(ClientRequest request, ConnectProperties connectConfigs) {
        return new OkHttpListenableFuture(call(request, connectConfigs));
    }

    private static class OkHttpListenableFuture extends SettableListenableFuture<ClientResponse> {
        private final Call call;

        @Override
        protected void interruptTask() {
            // Runs when the future is cancelled with interruption; cancelling the OkHttp call
            // makes it report onFailure instead of onResponse.
            call.cancel();
        }

        public OkHttpListenableFuture(Call call) {
            this.call = call;
            this.call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read fully into memory before try-with-resources closes it, so
                    // the stream handed out stays readable after the connection is released.
                    // Unlike invoke, no error message is parsed here.
                    try (ResponseBody body = response.body()) {
                        set(new ClientResponse()
                                .setStatusCode(response.code())
                                .setBody((body != null ? new ByteArrayInputStream(body.bytes()) : StreamUtils.emptyInput()))
                                .setHeaders(toHttpHeaders(response.headers()))
                                .setSuccessful(response.isSuccessful()));
                    } catch (IOException e) {
                        setException(e);
                    }
                }

                @Override
                public void onFailure(Call call, IOException ex) {
                    // The IOException surfaces to callers of get() wrapped in an
                    // ExecutionException.
                    setException(ex);
                }
            });
        }
    }

    /**
     * Build HTTP request properties
     *
     * @param request HTTP client request parameter.
     * @return okhttp3.Request
     */
    @SneakyThrows
    public static Request buildRequest(ClientRequest request) {
        final HttpMethod method = request.method();
        Map<String, String> headers = request.headers();

        // ignore encoding-gzip
        headers.keySet().removeIf(HttpHeaders.ACCEPT_ENCODING::equalsIgnoreCase);

        String url = request.path();
        if (request.body() != null) {
            RequestBody requestBody = null;
            // Methods such as GET and HEAD cannot carry a body in OkHttp, so the body is dropped
            // for them. The query parameters go into the URL beside the body.
            if (okhttp3.internal.http.HttpMethod.permitsRequestBody(method.name())) {
                // With no Content-Type header the media type stays null. The lookup uses the exact
                // key "Content-Type".
                MediaType mediaType = null;
                if (headers.get(HttpHeaders.CONTENT_TYPE) != null) {
                    mediaType = MediaType.parse(headers.get(HttpHeaders.CONTENT_TYPE));
                }
                requestBody = RequestBody.create(mediaType, request.body());
            }
            return new Request.Builder()
                    .headers(Headers.of(headers).newBuilder().build())
                    .url(buildUri(url, request.queries()).toURL())
                    .method(method.name(), requestBody)
                    .build();
        }

        Request.Builder builder = new Request.Builder().headers(Headers.of(headers).newBuilder().build());
        Map<String, String> params = request.queries();
        if (!okhttp3.internal.http.HttpMethod.permitsRequestBody(method.name())) {
            // Only methods that forbid a body, such as GET and HEAD, put the parameters into the
            // URL; every other method sends them as a form body.
            builder = builder.url(buildUri(url, params).toURL()).method(method.name(), null);
        } else {
            FormBody.Builder fb = new FormBody.Builder();
            // Parameters with null or empty values are left out of the form. With no parameters an
            // empty form body is still sent.
            params.keySet().stream()
                    .filter(k -> StringUtils.hasLength(params.get(k)))
                    .forEach(k -> fb.add(k, params.get(k)));
            builder = builder.url(url).method(method.name(), fb.build());
        }
        return builder.build();
    }

    /**
     * Build URL with parameters
     *
     * @param endpoint Request path
     * @param params   Request parameters
     * @return java.net.URI
     */
    @SneakyThrows
    public static URI buildUri(String endpoint, Map<String, String> params) {
        URIBuilder uri = new URIBuilder(endpoint);
        if (MapUtils.isNotEmpty(params)) {
            // addParameter appends and encodes each pair; a null or empty map leaves the endpoint
            // unchanged.
            params.forEach(uri::addParameter);
        }
        return uri.build();
    }

    /**
     * okhttp3.Headers convert org.springframework.http.HttpHeaders
     *
     * @param headers okhttp3.Headers
     * @return HttpHeaders
     */
    public static HttpHeaders toHttpHeaders(Headers headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Every value of a repeated header is kept.
        headers.names().forEach(name -> headers.values(name).forEach(value -> httpHeaders.add(name, value)));
        return httpHeaders;
    }

    /**
     * Get the maximum number of automatic retry
     *
     * @param config HTTP client properties config.
     * @return maxAutoRequests
     */
    public static int getMaxAutoRetries(ConnectProperties config) {
        // No config means no automatic retries.
        return config != null ? config.getMaxAutoRetries() : 0;
    }
}
