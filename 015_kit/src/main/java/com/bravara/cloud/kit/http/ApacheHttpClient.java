/*
 * Wraps the Apache fluent HTTP API in a mutable, fluently configured client whose method, headers,
 * timeout and retry count are set first and then applied to every call. The public invoke
 * overloads pick the request type from the configured method and put the data in the query string,
 * a form body or a raw byte body. All of them end in one private method that sets timeouts and
 * headers, runs the request and turns the reply into a ClientResponse. Failed calls are retried,
 * then mapped to a 408 or 500 error response.
 */
package com.bravara.cloud.kit.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.collections.MapUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.apache.http.entity.ContentType.MULTIPART_FORM_DATA;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.util.StreamUtils.copyToByteArray;
import static org.springframework.util.StreamUtils.emptyInput;

/**
 * @Description: apache http client
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@EqualsAndHashCode
@ToString
public class ApacheHttpClient {
    private static final Logger log = LoggerFactory.getLogger(ApacheHttpClient.class);
    /**
     * Given in seconds; it becomes milliseconds just before each request is sent.
     */
    private static final Integer DEFAULT_REQUEST_TIMEOUT = 30;
    /**
     * request method
     */
    private HttpMethod method = GET;
    /**
     * 自定义请求的Headers
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * The request timeout in second
     */
    private int timeout = DEFAULT_REQUEST_TIMEOUT;
    /**
     * The request retries when failed
     */
    private int retry = 0;

    /**
     * An empty map leaves GET and DELETE URLs unchanged and sends no body for POST or PUT.
     */
    public ClientResponse invoke(String url) {
        return invoke(url, new HashMap<>());
    }

    /**
     * GET and DELETE put params in the query string, while POST and PUT send them as a UTF-8
     * URL-encoded form body. Any other method, such as PATCH or HEAD, gets a 400 response and no
     * request is sent.
     */
    public ClientResponse invoke(String url, Map<String, String> params) {
        switch (method) {
            case GET:
                return invoke(Request.Get(buildUri(url, params)));
            case POST:
                Request request = Request.Post(url);
                if (MapUtils.isNotEmpty(params)) request.bodyForm(buildFormParams(params), UTF_8);
                return invoke(request);
            case PUT:
                request = Request.Put(url);
                if (MapUtils.isNotEmpty(params)) request.bodyForm(buildFormParams(params), UTF_8);
                return invoke(request);
            case DELETE:
                return invoke(Request.Delete(buildUri(url, params)));
            default:
                return ClientResponse.badRequest();
        }
    }

    /**
     * Only POST and PUT carry the bytes. The given content type keeps its MIME type but its
     * charset is replaced with UTF-8, and any other method returns 400 without sending.
     */
    public ClientResponse invoke(String url, byte[] bytes, ContentType contentType) {
        if (HttpMethod.POST == method) {
            Request request = Request.Post(url).bodyByteArray(bytes, contentType.withCharset(UTF_8));
            return invoke(request);
        } else if (HttpMethod.PUT == method) {
            Request request = Request.Put(url).bodyByteArray(bytes, contentType.withCharset(UTF_8));
            return invoke(request);
        }
        return ClientResponse.badRequest();
    }

    public ClientResponse invoke(String url, InputStream inputStream) {
        if (HttpMethod.POST == method) {
            return invoke(Request.Post(url), inputStream);
        } else if (HttpMethod.PUT == method) {
            return invoke(Request.Put(url), inputStream);
        }
        return ClientResponse.badRequest();
    }

    /**
     * The whole stream is read into memory before sending. A read failure returns a 500 response
     * and no request is made.
     */
    private ClientResponse invoke(Request request, InputStream inputStream) {
        try {
            request = request.bodyByteArray(copyToByteArray(inputStream), MULTIPART_FORM_DATA.withCharset(UTF_8));
        } catch (IOException e) {
            log.error("Request internal error: invalid service url", e);
            return ClientResponse.error("Request internal error: invalid service url");
        }
        return invoke(request);
    }

    private ClientResponse invoke(Request request) {
        // Starts the retry countdown from the configured retry field.
        return invoke(request, this.retry);
    }

    private ClientResponse invoke(Request request, int retry) {
        // Both timeouts use the same value: the default of 30 seconds becomes 30000 ms. Headers
        // are set again on each attempt, and setHeader replaces any earlier value with the same
        // name.
        request.connectTimeout(this.timeout * 1000)
                .socketTimeout(this.timeout * 1000)
                .useExpectContinue();
        if (MapUtils.isNotEmpty(headers)) {
            headers.forEach(request::setHeader);
        }
        try {
            HttpResponse response = request.execute().returnResponse();
            HttpHeaders httpHeaders = new HttpHeaders();
            // Each header line is added on its own, so repeated names keep all their values.
            Arrays.stream(response.getAllHeaders()).forEach(it -> httpHeaders.add(it.getName(), it.getValue()));
            // Success means exactly 200. A 201 or 204 keeps its status code but has successful set
            // to false.
            return new ClientResponse()
                    .setStatusCode(response.getStatusLine().getStatusCode())
                    .setBody(response.getEntity() != null ? response.getEntity().getContent() : emptyInput())
                    .setHeaders(httpHeaders)
                    .setSuccessful(response.getStatusLine().getStatusCode() == HttpStatus.OK.value());
        } catch (Exception e) {
            // Each call counts its own retries from the configured number, so with retry 2 every
            // call may make up to three attempts.
            if (retry > 0) {
                log.debug("The request failed and retried {} times", retry);
                return this.invoke(request, retry - 1);
            }
            log.error("Request internal error: invalid service url", e);
            // Only the exception from the last attempt is checked. A socket timeout gives 408 and
            // any other failure gives 500 with a fixed message.
            return Optional.of(e).filter(it -> it instanceof SocketTimeoutException)
                    .map(it -> ClientResponse.requestTimeout())
                    .orElse(ClientResponse.error("Request internal error: invalid service url"));
        }
    }

    private Iterable<? extends NameValuePair> buildFormParams(Map<String, String> params) {
        // Builds one form pair per map key, in the map's iteration order.
        return params.keySet()
                .stream().map(key -> new BasicNameValuePair(key, params.get(key)))
                .collect(Collectors.toList());
    }

    @SneakyThrows
    private URI buildUri(String url, Map<String, String> params) {
        URIBuilder uri = new URIBuilder(url);
        if (MapUtils.isNotEmpty(params)) {
            params.forEach(uri::addParameter);
        }
        return uri.build();
    }
}
