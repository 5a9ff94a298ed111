/*
 * Serves as the base for API clients that sign each call with an OAuth client-credentials token
 * before sending it through the shared OKHttpClient singleton. For every call, buildRequest fills
 * the path placeholders, fetches a fresh token, adds it as a Bearer Authorization header and
 * re-encodes the header values. syncInvoke sends the result at once, and asyncInvoke runs
 * syncInvoke on the client's executor. Clients are registered in instanceMap by
 * BaseApiClientBuilder.build, so getApiInstance only works after a builder has built that class.
 */
package com.bravara.cloud.api.sdk.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravara.cloud.api.sdk.core.exception.SdkClientException;
import com.bravara.cloud.api.sdk.core.http.OKHttpClient;
import com.bravara.cloud.api.sdk.core.model.ApiCallBack;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;
import com.bravara.cloud.api.sdk.core.model.BuilderParams;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

@SuppressWarnings("unused")
public abstract class BaseApiClient {
    private final static String API_TOKEN_URI = "http://localhost:8215/uaa/oauth/token";
    /**
     * Keyed by the concrete client class, so each class holds one instance; building the same
     * class again replaces the earlier one.
     */
    protected static final Map<Class<? extends BaseApiClient>, BaseApiClient> instanceMap = new ConcurrentHashMap<>();
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final String appKey;
    private final String appSecret;
    /**
     * Taken from BuilderParams and used only by asyncInvoke as the executor for the background
     * call.
     */
    private ExecutorService executorService;

    public BaseApiClient(BuilderParams params) {
        this.appKey = params.getAppKey();
        this.appSecret = params.getAppSecret();
        this.executorService = params.getExecutorService();
    }

    /**
     * Throws until build has run for this class. The unchecked cast holds because the builder
     * stores each client under its own runtime class.
     */
    protected static <T extends BaseApiClient> T getApiInstance(Class<T> clazz) {
        if (!instanceMap.containsKey(clazz)) {
            throw new SdkClientException("please build one apiClient first before invoking getInstance()");
        }
        return (T) instanceMap.get(clazz);
    }

    /**
     * Mutates the given request in place and returns it. Placeholders are filled first, then the
     * token is fetched, and the header values are re-encoded last, so the Authorization header is
     * re-encoded too.
     */
    private ApiRequest buildRequest(final ApiRequest apiRequest) {
        String path = apiRequest.path();

        /* 处理path: A.replace(B, C)方法不用判断字符串A中B是否存在和为空 */
        if (path.contains("{") && path.contains("}")) {
            // For example, "/users/{id}" with pathParams {id=42} becomes "/users/42".
            path = combineUriTemplate(path, apiRequest.pathParams());
        }
        if (path.contains("#")) {
            // Placeholders here take the form "#key#", so "/#env#/items" with envParams {env=test}
            // becomes "/test/items".
            path = combineEnvTemplate(path, apiRequest.envParams());
        }
        apiRequest.path(path);

        /* 获取授权 */
        Map<String, String> queryParams = new HashMap<>();
        // The credentials travel as query parameters. When the token request has no body,
        // OKHttpClient.buildRequest sends them as a form body, because POST permits a body.
        queryParams.put("client_id", this.appKey);
        queryParams.put("client_secret", this.appSecret);
        queryParams.put("grant_type", "client_credentials");
        try {
            byte[] bytes = OKHttpClient.getInstance()
                    .syncInvoke(new ApiRequest().method(HttpMethod.POST).path(API_TOKEN_URI).queries(queryParams))
                    .getBody();
            // An empty token response adds no Authorization header and raises no error, so the
            // call goes out unsigned.
            if (ArrayUtils.isNotEmpty(bytes)) {
                String token = null;
                JsonNode node = objectMapper.readTree(bytes);
                // When access_token is missing, token stays null and the check below throws.
                if (node.has("access_token"))
                    token = objectMapper.readTree(bytes).get("access_token").asText();
                if (StringUtils.isEmpty(token))
                    throw new SdkClientException("Invalid token");
                apiRequest.headers().put("Authorization", String.format("%s %s", "Bearer", token));
            }
        } catch (IOException e) {
            // Only JSON parsing throws IOException here; the HTTP call reports its own failures as
            // SdkClientException.
            throw new SdkClientException(e.getMessage(), e.getCause());
        }

        // Each non-empty value is decoded from its UTF-8 bytes as US-ASCII. Pure ASCII values come
        // out unchanged, while each non-ASCII byte becomes a replacement character.
        apiRequest.headers().keySet()
                .stream()
                .filter(item -> StringUtils.isNotEmpty(apiRequest.headers().get(item)))
                .forEach(item -> apiRequest.headers().put(item, new String(apiRequest.headers().get(item).getBytes(StandardCharsets.UTF_8), StandardCharsets.US_ASCII)));
        return apiRequest;
    }

    /**
     * Every call fetches a new token first, so each API request costs two HTTP round trips.
     */
    protected final ApiResponse syncInvoke(final ApiRequest apiRequest) {
        return OKHttpClient.getInstance().syncInvoke(buildRequest(apiRequest));
    }

    /**
     * join makes the caller wait until the callback has run. On failure, onFailure gets the stack
     * trace, and then onSuccess also runs with a 400 response whose body holds the exception
     * message.
     */
    protected final void asyncInvoke(final ApiRequest apiRequest, final ApiCallBack callback) {
        CompletableFuture.allOf(
                CompletableFuture
                        .supplyAsync(() -> syncInvoke(apiRequest), this.executorService)
                        .exceptionally(t -> {
                            callback.onFailure(new SdkClientException(Throwables.getStackTraceAsString(t)));
                            return new ApiResponse().setStatusCode(HttpStatus.BAD_REQUEST.value())
                                    .setBody(t.getMessage().getBytes());
                        })
                        .thenAccept(callback::onSuccess)
                        .toCompletableFuture()
        ).join();
    }

    /**
     * Keys that have no placeholder in the path leave it unchanged, and placeholders without a
     * matching key stay in the path as literal text.
     */
    private String combineUriTemplate(String path, Map<String, String> pathParams) {
        if (Objects.isNull(pathParams)) return path;
        for (String key : pathParams.keySet()) {
            path = path.replace("{" + key + "}", pathParams.get(key));
        }
        return path;
    }

    private String combineEnvTemplate(String path, Map<String, String> params) {
        if (Objects.isNull(params)) return path;
        for (String key : params.keySet()) {
            path = path.replace("#" + key + "#", params.get(key));
        }
        return path;
    }

    /**
     * The counter is per factory, so the first thread it makes is numbered 1.
     */
    private class DeafultAsyncThreadFactory implements ThreadFactory {
        private AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Thread names are numbered from 1, for example "Bravara_SDK_Async_ThreadPool_1".
            return new Thread(r, "Bravara_SDK_Async_ThreadPool_" + this.counter.incrementAndGet());
        }
    }
}
