/*
 * Sends ApiRequest objects over one lazily created OkHttp client and turns the replies into
 * ApiResponse objects. syncInvoke builds a client with each request's timeout, converts the
 * request with buildRequest, and retries failed I/O as often as the request allows. buildRequest
 * decides where query parameters go: into the URL, or into a form body when a body-permitting
 * method has no payload of its own.
 */
package com.bravara.cloud.api.sdk.core.http;

import com.bravara.cloud.api.sdk.core.exception.SdkClientException;
import com.bravara.cloud.api.sdk.core.model.ApiRequest;
import com.bravara.cloud.api.sdk.core.model.ApiResponse;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

@Slf4j
@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class OKHttpClient {
    // volatile makes the double-checked locking in getInstance publish a fully built client to
    // other threads.
    private static volatile OKHttpClient instance;
    private final OkHttpClient client;

    // The 60-second defaults apply unless a request overrides the timeouts, and the write timeout
    // is never overridden.
    private OKHttpClient() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static OKHttpClient getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (OKHttpClient.class) {
                if (Objects.isNull(instance))
                    instance = new OKHttpClient();
            }
        }
        return instance;
    }

    // newBuilder shares the base client's connection pool and dispatcher, so a fresh client per
    // request stays cheap. The request's timeout in seconds replaces only the connect and read
    // timeouts.
    private OkHttpClient getOkHttpClient(ApiRequest apiRequest) {
        int timeout = apiRequest.timeout();
        OkHttpClient.Builder builder = this.client.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS);

        return builder.build();
    }

    public final ApiResponse syncInvoke(ApiRequest apiRequest) {
        // try-with-resources closes the response after the body is fully read into memory.
        try (Response response = getOkHttpClient(apiRequest).newCall(buildRequest(apiRequest)).execute()) {
            ApiResponse clientResponse = new ApiResponse()
                    .setStatusCode(response.code())
                    .setHeaders(toHttpHeaders(response.headers()).toSingleValueMap());
            ResponseBody body = response.body();
            return clientResponse.setBody(Objects.nonNull(body) ? body.bytes() : new byte[0]);
        } catch (IOException e) {
            // The count logged is the number of retries remaining, not the number already made.
            log.error("Request failed and retried {} times for exception: {}", apiRequest.retry(), e.getMessage());
            // Each retry decrements the request's own counter and recurses. For example, retry 2
            // gives at most three attempts before the IOException is wrapped and thrown.
            if (apiRequest.retry() > 0) {
                apiRequest.retry(apiRequest.retry() - 1);
                return syncInvoke(apiRequest);
            }
            throw new SdkClientException(e);
        }
    }

    /**
     * Build requestBuilder according to request params and payload.
     */
    @SneakyThrows
    private static Request buildRequest(final ApiRequest apiRequest) {
        HttpMethod method = apiRequest.method();
        Map<String, String> headers = apiRequest.headers();
        // Removing a caller-set Accept-Encoding lets OkHttp add its own gzip header and decompress
        // the reply transparently.
        headers.keySet().removeIf(key -> "Accept-Encoding".equalsIgnoreCase(key)); // 移除gzip设置

        String url = apiRequest.path();

        /* 请求体不为空 */
        if (Objects.nonNull(apiRequest.body())) {
            RequestBody requestBody = null;
            // Methods such as GET that forbid a body get a null body, so the payload is dropped.
            if (okhttp3.internal.http.HttpMethod.permitsRequestBody(method.name())) {
                // A missing Content-Type leaves the media type null.
                MediaType mediaType = null;
                if (Objects.nonNull(headers.get(HttpHeaders.CONTENT_TYPE))) {
                    mediaType = MediaType.parse(headers.get(HttpHeaders.CONTENT_TYPE));
                }
                requestBody = RequestBody.create(mediaType, apiRequest.body());
            }
            // The query map goes into the URL beside the body.
            return new Request.Builder()
                    .headers(Headers.of(headers).newBuilder().build())
                    .url(buildUri(url, apiRequest.queries()).toURL())
                    .method(method.name(), requestBody)
                    .build();
        }

        /* 请求体为空 */
        Request.Builder builder = new Request.Builder()
                .headers(Headers.of(headers).newBuilder().build());
        Map<String, String> params = apiRequest.queries();
        // With no body, GET and other methods that forbid a body put the query map in the URL.
        // Every other method sends it as a form body.
        if (!okhttp3.internal.http.HttpMethod.permitsRequestBody(method.name())) { // 查询类型
            builder = builder.url(buildUri(url, params).toURL()).method(method.name(), null);
        } else { // 表单提交
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Entries with a null or empty value are left out of the form.
            params.keySet().stream().filter(key -> StringUtils.hasLength(params.get(key))).forEach(key -> formBuilder.add(key, params.get(key)));
            builder = builder.url(url).method(method.name(), formBuilder.build());
        }
        return builder.build();
    }

    @SneakyThrows
    private static URI buildUri(final String url, final Map<String, String> params) {
        // addParameter appends each pair URL-encoded and keeps any query string already in the
        // url.
        URIBuilder uri = new URIBuilder(url);
        if (MapUtils.isNotEmpty(params)) {
            params.forEach(uri::addParameter);
        }
        return uri.build();
    }

    private static HttpHeaders toHttpHeaders(Headers headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Headers.get returns only the last value for a name, so a repeated response header such
        // as Set-Cookie keeps one value.
        headers.names().forEach(name -> httpHeaders.add(name, headers.get(name)));
        return httpHeaders;
    }
}
