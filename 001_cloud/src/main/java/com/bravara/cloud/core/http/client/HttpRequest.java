/*
 * Collects request settings through chained setters, then sends a request either through OkHttp
 * with Brave tracing (the okcall methods) or through the Apache fluent client (the call methods).
 * Each send path turns the response's status code, headers and body stream into an HttpResult. On
 * an I/O failure each path retries while the retry count is above zero, then returns a 408 result
 * for a socket timeout or a 500 JSON error for any other failure. The retry count is decremented
 * on the instance itself, so attempts already used are gone for later calls made through the same
 * object. The okcall paths need httpTracing set first, because okBuilder calls methods on it.
 */
package com.bravara.cloud.core.http.client;

import brave.http.HttpTracing;
import brave.okhttp3.TracingInterceptor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;

/**
 * <p>HttpClient: 支持token trace</p>
 */
public class HttpRequest {
    private static final Logger log = LoggerFactory.getLogger(HttpRequest.class);
    private HttpMethod method = HttpMethod.GET; // 默认为GET
    private int timeout = 180; //默认3分钟
    /**
     * Number of extra attempts after the first failure; retry(2) allows up to three attempts in
     * total across this object's lifetime, since each retry decrements the field.
     */
    private int retry = 0;
    /**
     * The okcall paths pass this to Headers.of and call get on it, so it starts empty rather than
     * null.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Used only by okBuilder, so only the okcall paths depend on it being set.
     */
    private HttpTracing httpTracing;

    /**
     * A new instance starts with GET, a 180-second timeout, no retries and no headers.
     */
    public static HttpRequest build() {
        return new HttpRequest();
    }

    public HttpRequest method(HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * Seconds: OkHttp receives them with TimeUnit.SECONDS, while the Apache path multiplies them
     * by 1000.
     */
    public HttpRequest timeout(Integer timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequest retry(Integer retry) {
        this.retry = retry;
        return this;
    }

    /**
     * Replaces the whole header map rather than merging into it.
     */
    public HttpRequest headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpRequest httpTracing(HttpTracing httpTracing) {
        this.httpTracing = httpTracing;
        return this;
    }

    public HttpResult okcall(String url) {
        return okcall(url, new HashMap<>());
    }

    @SneakyThrows
    public HttpResult okcall(String url, Map<String, String> params) {
        // The header map is copied into OkHttp Headers before the URL and body are chosen.
        Request.Builder build = new Request.Builder()
                .headers(Headers.of(headers).newBuilder().build());
        if (method.equals(HttpMethod.GET)) {
            build = build.url(buildUri(url, params).toURL());
        } else {
            // Every method other than GET sends the parameters as a form-encoded body, even when
            // the map is empty.
            FormBody.Builder builder = new FormBody.Builder();
            params.keySet().forEach(key -> builder.add(key, params.get(key)));
            build = build.url(url).method(method.name(), builder.build());
        }
        return okcall(build);
    }

    @SneakyThrows
    public HttpResult okcall(String url, InputStream inputStream) {
        RequestBody requestBody = null;
        // A body is attached only when a stream is given and OkHttp says the method may carry one;
        // otherwise the request is built with a null body.
        if (inputStream != null && okhttp3.internal.http.HttpMethod.permitsRequestBody(method.name())) {
            MediaType mediaType = null;
            // The content type is looked up with the exact key "Content-Type"; without it the body
            // is created with no media type.
            if (headers.get("Content-Type") != null) {
                mediaType = MediaType.parse(headers.get("Content-Type"));
            }
            // The whole stream is read into memory before the request is built.
            requestBody = RequestBody.create(mediaType, StreamUtils.copyToByteArray(inputStream));
        }
        Request.Builder build = new Request.Builder()
                .headers(Headers.of(headers).newBuilder().build())
                .url(url)
                .method(method.name(), requestBody);
        return okcall(build);
    }

    private HttpResult okcall(Request.Builder builder) {
        try {
            // A new OkHttpClient is built for each attempt, with the same timeout applied to
            // connect, read and write.
            Response response = okBuilder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .build().newCall(builder.build()).execute();
            // The body is passed on as an unread stream, so reading it is left to the caller
            // through HttpResult.
            return HttpResult.builder()
                    .code(response.code())
                    .inputStream(response.body().byteStream())
                    .headers(response.headers().toMultimap())
                    .build();
        } catch (IOException e) {
            // The retry sends the same builder again, so the in-memory body is resent; the
            // recursion goes as deep as the remaining retry count.
            if (retry > 0) {
                log.debug("The request failed and retried {} times.", retry);
                retry--;
                return okcall(builder);
            }
            log.error("Request internal error: invalid service url", e);
            // A SocketTimeoutException maps to 408; any other IOException maps to 500 with a fixed
            // message.
            return Optional.of(e).filter(it -> it instanceof SocketTimeoutException)
                    .map(it -> HttpResult.requestTimeout())
                    .orElse(HttpResult.error("Request internal error: invalid service url"));
        }
    }

    private OkHttpClient.Builder okBuilder() {
        // Wraps a fresh Dispatcher's executor with the current trace context and adds Brave's
        // network interceptor, which records each request and adds trace headers to it.
        return new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(httpTracing.tracing().currentTraceContext()
                        .executorService(new Dispatcher().executorService())))
                .addNetworkInterceptor(TracingInterceptor.create(httpTracing));
    }

    public HttpResult call(String url) {
        return call(url, new HashMap<>());
    }

    public HttpResult call(String url, Map<String, String> params) {
        org.apache.http.client.fluent.Request request;
        // GET and DELETE carry the parameters in the query string, while POST and PUT send them as
        // a UTF-8 form body only when the map is non-empty.
        switch (method) {
            case GET:
                request = org.apache.http.client.fluent.Request.Get(buildUri(url, params));
                return call(request);
            case POST:
                request = org.apache.http.client.fluent.Request.Post(url);
                if (!CollectionUtils.isEmpty(params)) {
                    request.bodyForm(buildFormParams(params), StandardCharsets.UTF_8);
                }
                return call(request);
            case PUT:
                request = org.apache.http.client.fluent.Request.Put(url);
                if (!CollectionUtils.isEmpty(params))
                    request.bodyForm(buildFormParams(params), StandardCharsets.UTF_8);
                return call(request);
            case DELETE:
                request = org.apache.http.client.fluent.Request.Delete(buildUri(url, params));
                return call(request);
        }
        // Any other method, such as HEAD or PATCH, returns 400 without sending anything.
        return HttpResult.badRequest();
    }

    public HttpResult call(String url, byte[] bytes, ContentType contentType) {
        org.apache.http.client.fluent.Request request;
        // Only POST and PUT take a byte body; the content type's charset is always set to UTF-8,
        // and other methods get 400 without sending.
        if (HttpMethod.POST == method) {
            request = org.apache.http.client.fluent.Request.Post(url)
                    .bodyByteArray(bytes, contentType.withCharset(StandardCharsets.UTF_8));
            return call(request);
        }
        if (HttpMethod.PUT == method) {
            request = org.apache.http.client.fluent.Request.Put(url)
                    .bodyByteArray(bytes, contentType.withCharset(StandardCharsets.UTF_8));
            return call(request);
        }
        return HttpResult.badRequest();
    }

    public HttpResult call(String url, InputStream inputStream) {
        if (HttpMethod.POST == method) {
            return call(org.apache.http.client.fluent.Request.Post(url), inputStream);
        }
        if (HttpMethod.PUT == method) {
            return call(org.apache.http.client.fluent.Request.Put(url), inputStream);
        }
        return HttpResult.badRequest();
    }

    @SneakyThrows
    private HttpResult call(org.apache.http.client.fluent.Request request, InputStream inputStream) {
        // The stream is buffered into a byte array and labelled multipart/form-data with UTF-8,
        // whatever the data actually is; buffering also lets a retry resend the same bytes.
        request = request.bodyByteArray(StreamUtils.copyToByteArray(inputStream), ContentType.MULTIPART_FORM_DATA
                .withCharset(StandardCharsets.UTF_8));
        return call(request);
    }

    private HttpResult call(org.apache.http.client.fluent.Request request) {
        // Seconds are converted to milliseconds, so the default 180 becomes 180000;
        // useExpectContinue has the client send Expect: 100-continue before the body.
        request.connectTimeout(timeout * 1000)
                .socketTimeout(timeout * 1000).useExpectContinue();
        if (!CollectionUtils.isEmpty(headers)) {
            headers.forEach(request::setHeader);
        }
        try {
            // Headers that repeat are gathered under one name in arrival order, giving the same
            // multi-value shape as OkHttp's toMultimap.
            Map<String, List<String>> hashMap = Maps.newHashMap();
            HttpResponse response = request.execute().returnResponse();
            Arrays.stream(response.getAllHeaders()).forEach(it ->
                    hashMap.computeIfAbsent(it.getName(), k -> Lists.newArrayList()).add(it.getValue()));
            return HttpResult.builder()
                    .code(response.getStatusLine().getStatusCode())
                    .inputStream(response.getEntity() == null ? StreamUtils.emptyInput() : response.getEntity().getContent())
                    .headers(hashMap)
                    .build();
        } catch (Exception e) {
            // Unlike the OkHttp path this catches every Exception, and it re-executes the same
            // Request object.
            if (retry > 0) {
                log.debug("The request failed and retried {} times.", retry);
                retry--;
                return call(request);
            }
            log.error("Request internal error: invalid service url", e);
            return Optional.of(e).filter(it -> it instanceof SocketTimeoutException)
                    .map(it -> HttpResult.requestTimeout())
                    .orElse(HttpResult.error("Request internal error: invalid service url"));
        }
    }

    @SneakyThrows
    private URI buildUri(String url, Map<String, String> params) {
        URIBuilder uri = new URIBuilder(url);
        if (!CollectionUtils.isEmpty(params)) {
            params.forEach(uri::addParameter);
        }
        return uri.build();
    }

    /**
     * Produces one name/value pair per map key, in the map's iteration order.
     */
    private Iterable<? extends NameValuePair> buildFormParams(Map<String, String> params) {
        return params.keySet().stream().map(key -> new BasicNameValuePair(key, params.get(key)))
                .collect(Collectors.toList());
    }

}
