/*
 * Sends HTTP requests with the Apache fluent client and turns each outcome into a ClientResponse.
 * Method, extra headers, timeout in seconds and retry count are held on the instance and set
 * through chained fluent accessors. Each public invoke attaches parameters or a body according to
 * the method, then all of them funnel into one private invoke that applies timeouts and headers,
 * executes, and retries on exceptions. A method that an entry point does not support returns a
 * bad-request response without contacting the server.
 */
package com.bravara.cloud.core.http;

import com.bravara.cloud.constants.Constants;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.SneakyThrows;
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
import org.springframework.util.StreamUtils;

/**
 * Apache HttpClient
 */
@Data
@Accessors(fluent = true, chain = true)
public class ApacheHttpClient {
    private static final Logger log = LoggerFactory.getLogger(ApacheHttpClient.class);

    private HttpMethod method = HttpMethod.GET;
    private Map<String, String> headers = new HashMap<>();
    /**
     * Seconds; invoke multiplies this by 1000 for both the connect and socket timeouts.
     */
    private int timeout = Constants.DEFAULT_REQUEST_TIMEOUT;
    /**
     * Extra attempts after a failed execution, so 2 allows up to three tries; only thrown
     * exceptions are retried, never a non-200 status.
     */
    private int retry = 0;

    public ClientResponse invoke(String url) {
        return invoke(url, new HashMap<>());
    }

    public ClientResponse invoke(String url, Map<String, String> params) {
        // GET and DELETE carry params in the query string, while POST and PUT send them as a UTF-8
        // url-encoded form body and send no body when params are empty. A malformed url makes
        // buildUri throw here, outside the retry handling.
        switch (method) {
            case GET: {
                return invoke(Request.Get(buildUri(url, params)));
            }
            case POST: {
                Request request = Request.Post(url);
                if (MapUtils.isNotEmpty(params)) {
                    request.bodyForm(buildFormParams(params), StandardCharsets.UTF_8);
                }
                return invoke(request);
            }
            case PUT: {
                Request request = Request.Put(url);
                if (MapUtils.isNotEmpty(params)) {
                    request.bodyForm(buildFormParams(params), StandardCharsets.UTF_8);
                }
                return invoke(request);
            }
            case DELETE:
                return invoke(Request.Delete(buildUri(url, params)));
            // HEAD, PATCH, OPTIONS and TRACE end here without sending a request.
            default:
                return ClientResponse.badRequest();
        }
    }

    public ClientResponse invoke(String url, byte[] bytes, ContentType contentType) {
        if (HttpMethod.POST == method) {
            // The given content type keeps its MIME type, but its charset is forced to UTF-8.
            Request request = Request.Post(url).bodyByteArray(bytes, contentType.withCharset(StandardCharsets.UTF_8));
            return invoke(request);
        } else if (HttpMethod.PUT == method) {
            Request request = Request.Put(url).bodyByteArray(bytes, contentType.withCharset(StandardCharsets.UTF_8));
            return invoke(request);
        } else {
            return ClientResponse.badRequest();
        }
    }

    public ClientResponse invoke(String url, InputStream inputStream) {
        if (HttpMethod.POST == method) {
            return invoke(Request.Post(url), inputStream);
        } else if (HttpMethod.PUT == method) {
            return invoke(Request.Put(url), inputStream);
        } else {
            return ClientResponse.badRequest();
        }
    }

    private ClientResponse invoke(Request request, InputStream inputStream) {
        request = request.bodyStream(inputStream, ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8));
        // A stream can be read only once, so this request is sent without retries.
        return invoke(request, 0);
    }

    private ClientResponse invoke(Request request) {
        return invoke(request, this.retry);
    }

    private ClientResponse invoke(Request request, int retry) {
        // With timeout 5, both limits are 5000 ms; the Expect: 100-continue handshake is enabled
        // so the server can refuse before the body is sent.
        request.connectTimeout(timeout * 1000).socketTimeout(timeout * 1000).useExpectContinue();
        if (MapUtils.isNotEmpty(this.headers)) {
            // Headers are set, replacing any of the same name, so repeated invokes on the same
            // Request do not duplicate them.
            this.headers.forEach(request::setHeader);
        }
        try {
            HttpResponse response = request.execute().returnResponse();
            HttpHeaders httpHeaders = new HttpHeaders();
            // Headers are copied with add, so repeated names keep every value.
            Arrays.stream(response.getAllHeaders()).forEach(it -> httpHeaders.add(it.getName(), it.getValue()));
            // The body is the entity's content stream, or an empty stream when there is no entity;
            // only status 200 counts as successful, so 201 or 204 do not.
            return new ClientResponse()
                    .setStatusCode(response.getStatusLine().getStatusCode())
                    .setBody(Objects.nonNull(response.getEntity()) ? response.getEntity().getContent() : StreamUtils.emptyInput())
                    .setHeaders(httpHeaders)
                    .setSuccessful(response.getStatusLine().getStatusCode() == HttpStatus.OK.value());
        } catch (Exception e) {
            // 是否需要重试
            if (retry > 0) {
                log.debug("The request failed and retried {} times", retry);
                // Recurses on the same Request with one fewer retry, reapplying the timeouts and
                // headers.
                return invoke(request, retry - 1);
            }

            log.error("Request internal error: invalid service url", e);
            // Once retries run out, a socket timeout maps to ClientResponse.requestTimeout and any
            // other exception maps to ClientResponse.error.
            return Optional.of(e).filter(it -> it instanceof SocketTimeoutException)
                    .map(it -> ClientResponse.requestTimeout())
                    .orElse(ClientResponse.error("Request internal error: invalid service url"));
        }
    }

    private Iterable<? extends NameValuePair> buildFormParams(Map<String, String> params) {
        // Field order follows the map's key iteration, so a HashMap gives no fixed order.
        return params.keySet().stream().map(key -> new BasicNameValuePair(key, params.get(key))).collect(Collectors.toList());
    }

    @SneakyThrows
    private URI buildUri(String url, Map<String, String> params) {
        URIBuilder uri = new URIBuilder(url);
        if (MapUtils.isNotEmpty(params)) {
            // addParameter appends, so query parameters already in url are kept and a repeated
            // name appears twice.
            params.forEach(uri::addParameter);
        }
        return uri.build();
    }
}
