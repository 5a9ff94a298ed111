/*
 * Ribbon routing filter that forwards API requests through a load-balanced command and adds
 * response caching. For cacheable APIs, the signature header is used as the key in a Redis hash. A
 * hit is answered from the hash without forwarding. A 200 response on a miss is published as a
 * cloud bus event rather than written to the hash directly. Every response path ends in one of the
 * setResponse overloads, which store "zuulResponse" and pass status, body and headers to
 * RequestHelper. Failures are unwrapped into a ZuulException: 503 when a Ribbon client or Hystrix
 * exception is found in the cause chain, otherwise 500.
 */
package com.bravara.cloud.gateway.filters.route;

import brave.Tracing;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.client.ClientException;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.cloud.netflix.ribbon.support.RibbonRequestCustomizer;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandFactory;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonRoutingFilter;
import org.springframework.cloud.netflix.zuul.util.ZuulRuntimeException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

/**
 * 支持缓存
 */
public class ApiRibbonRoutingFilter extends RibbonRoutingFilter {
    private static final Logger log = LoggerFactory.getLogger(ApiRibbonRoutingFilter.class);
    /**
     * True only when the servlet API provides getContentLengthLong (Servlet 3.1). The constructor
     * probes for it by reflection, and buildCommandContext uses it to choose how to read the
     * content length.
     */
    private boolean useServlet31 = true;
    protected RequestHelper helper;
    private final RedisHashCache<String> redisHashCache;

    public ApiRibbonRoutingFilter(RequestHelper helper,
                                  RibbonCommandFactory<?> ribbonCommandFactory,
                                  List<RibbonRequestCustomizer> requestCustomizers,
                                  RedisTemplate<String, String> redisTemplate) {
        super(helper, ribbonCommandFactory, requestCustomizers);
        this.helper = helper;
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
        try {
            HttpServletRequest.class.getMethod("getContentLengthLong");
        } catch (NoSuchMethodException e) {
            useServlet31 = false;
        }
    }

    @Override
    public Object run() {
        // Called on every run before the command context and its headers are built.
        helper.addIgnoredHeaders();
        try {
            RequestContext context = RequestContext.getCurrentContext();
            RibbonCommandContext commandContext = buildCommandContext(context);

            if (context.containsKey("apiKey")) {
                BaseApi api = (BaseApi) context.get("apiKey");
                // Renames the tracing span to the verb plus the API path, replacing any name set
                // during decoration.
                Tracing.currentTracer().currentSpan().name(helper.getVerb(context) + " " + api.getPath());
                // Caching applies only to cacheable APIs whose forwarded headers carry the
                // signature header (Zuul keeps those names in lower case). The signature value is the key in the
                // "bravara:gateway:response" hash.
                if (api.isCacheable()
                        && context.getZuulRequestHeaders().containsKey(SdkConstants.X_CA_SIGNATURE.toLowerCase())) {
                    String key = context.getZuulRequestHeaders().get(SdkConstants.X_CA_SIGNATURE.toLowerCase());
                    // On a hit, the cached string is wrapped with ClientResponse.success and
                    // returned at once; the upstream service is never called.
                    if (redisHashCache.has("bravara:gateway:response", key)) {
                        log.debug("Get cache >>> key: {}", key);
                        ClientResponse response = ClientResponse.success(redisHashCache.get("bravara:gateway:response", key));
                        setResponse(context, response);
                        return response;
                    } else {
                        // On a miss, the request is forwarded. Only a 200 response goes on to the
                        // cache event.
                        ClientHttpResponse response = forward(commandContext);
                        if (response.getStatusCode() == HttpStatus.OK) {
                            Map<String, Object> params = new HashMap<>();
                            // The body stream can be read only once, so it is copied to a string
                            // that serves both the cache event and the client response.
                            String result = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
                            params.put("key", key);
                            params.put("content", result);
                            // The time-to-live comes from the API's cachetime setting; the event
                            // consumer applies it.
                            params.put("expireTime", api.getCachetime());
                            setResponse(context, response, result);
                            // 发送事件
                            ApplicationComponents.getCloudBusClient().springCloudBusOutput()
                                    .send(new CloudBusEvent(this, EventType.RESPONSE_CACHE, params).toMessage());
                            return response;
                        } else {
                            // Non-200 responses are passed through and never cached.
                            setResponse(context, response);
                            return response;
                        }
                    }
                }
            }

            // Non-API requests, non-cacheable APIs and requests without the signature header all
            // take this plain forwarding path.
            ClientHttpResponse response = forward(commandContext);
            setResponse(context, response);
            return response;
        } catch (Exception ex) {
            // The search starts at the cause, not at ex itself. For example, a wrapper around a
            // HystrixRuntimeException becomes 503, and a cause chain with no match becomes 500
            // carrying ex's message.
            ZuulException zuulException = findException(ex.getCause());
            if (Objects.nonNull(zuulException)) {
                throw new ZuulRuntimeException(zuulException);
            }
            throw new ZuulRuntimeException(new ZuulException(ex, HttpStatus.INTERNAL_SERVER_ERROR.value(), ex.getMessage()));
        }
    }

    /**
     * Walks the cause chain recursively and returns a 503 ZuulException at the first
     * ClientException or HystrixRuntimeException, or null when the chain runs out. It logs an
     * error at every level it visits, including the final null.
     */
    private ZuulException findException(Throwable t) {
        log.error("Ribbon routing exception", t);
        if (Objects.isNull(t)) {
            return null;
        }
        if ((t instanceof ClientException) || (t instanceof HystrixRuntimeException)) {
            return new ZuulException(t, HttpStatus.SERVICE_UNAVAILABLE.value(), t.getMessage());
        } else {
            return findException(t.getCause());
        }
    }

    @Override
    protected RibbonCommandContext buildCommandContext(RequestContext context) {
        HttpServletRequest request = context.getRequest();
        MultiValueMap<String, String> headers = helper.buildZuulRequestHeaders(request);
        MultiValueMap<String, String> queries = helper.buildZuulRequestQueryParams(request);
        String verb = helper.getVerb(context);
        InputStream requestEntity = getRequestBody(request);
        // An unknown length (negative) on any method other than GET marks the body as chunked.
        if (request.getContentLength() < 0 && !verb.equalsIgnoreCase(HttpMethod.GET.name())) {
            context.setChunkedRequestBody();
        }

        String serviceId = (String) context.get("serviceId");
        Boolean retryable = (Boolean) context.get("retryable");
        Object loadBalancerKey = context.get("loadBalancerKey");
        String uri = helper.buildZuulRequestURI(request);
        // remove double slashes
        uri = uri.replace("//", "/");
        // Servlet 3.1 gives a long length, so bodies over 2 GB are not misreported. Older
        // containers fall back to the int value.
        long contentLength = useServlet31 ? request.getContentLengthLong() : request.getContentLength();
        log.debug("Ribbon routing balancer >>> {} {}", verb, uri);
        if (MapUtils.isNotEmpty(headers)) {
            log.debug(">>>>>> headers: {}", JSON.format(headers));
        }
        if (context.containsKey("ignoredHeaders")) {
            log.debug(">>>>>> ignored headers: {}", JSON.format(context.get("ignoredHeaders")));
        }
        if (MapUtils.isNotEmpty(queries)) {
            log.debug(">>>>>> queries: {}", JSON.format(queries));
        }

        // The request customizers come from the superclass and are applied when the Ribbon request
        // is built.
        return new RibbonCommandContext(serviceId, verb, uri, retryable, headers, queries,
                requestEntity, this.requestCustomizers, contentLength, loadBalancerKey);
    }

    /**
     * Used for cache hits. No upstream headers exist, so an empty header map is sent.
     */
    private void setResponse(RequestContext context, ClientResponse resp) throws IOException {
        context.set("zuulResponse", resp);
        int status = resp.getStatusCode();
        log.debug(">>>>>> response status code: {}", status);
        helper.setResponse(status, resp.getBody(), new LinkedMultiValueMap<>());
    }

    private void setResponse(RequestContext context, ClientHttpResponse resp) throws IOException {
        setResponse(context, resp, resp.getBody());
    }

    private void setResponse(RequestContext context, ClientHttpResponse resp, String responseBody) throws IOException {
        setResponse(context, resp, new ByteArrayInputStream(responseBody.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * For non-200 statuses, the body is read once to find an error message for the tracing span.
     * It is then rebuilt as a new stream, because the original is used up by that read.
     */
    private void setResponse(RequestContext context, ClientHttpResponse resp, InputStream body) throws IOException {
        context.set("zuulResponse", resp);
        int status = resp.getRawStatusCode();
        log.debug(">>>>>> response status code: {}", status);
        if (status != HttpStatus.OK.value()) {
            String error = StreamUtils.copyToString(body, StandardCharsets.UTF_8);
            helper.setTracerSpan(context, status, findError(error));
            body = new ByteArrayInputStream(error.getBytes(StandardCharsets.UTF_8));
        }
        helper.setResponse(status, body, helper.buildResponseHeaders(context, resp.getHeaders()));
    }

    /**
     * Checks message, then error, then error_description, and falls back to the whole body. For
     * example, {"error":"x","error_description":"y"} gives "x".
     */
    private String findError(String body) {
        JsonNode node = JSON.read(body);
        if (node.has("message")) {
            return node.get("message").asText();
        } else if (node.has("error")) {
            return node.get("error").asText();
        } else if (node.has("error_description")) {
            return node.get("error_description").asText();
        } else {
            return body;
        }
    }
}
