/*
 * Base for route commands: at construction it builds one outbound ClientRequest per configured
 * route of the API, and execute() wraps the subclass's invoke() with a response cache. A request
 * is cached only if the API is cacheable and the Zuul request headers carry the signature header.
 * A hit is read from a Redis hash, while a miss calls invoke() and publishes any successful body
 * as a cache event on the cloud bus. ctx comes from Zuul's thread-bound RequestContext, so
 * instances belong on the thread handling the request.
 */
package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.RouteCommand;
import com.bravara.cloud.gateway.filters.support.ParameterUtils;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.netflix.zuul.context.RequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public abstract class AbstractRouteFactory implements RouteCommand {
    private static final Logger log = LoggerFactory.getLogger(AbstractRouteFactory.class);
    protected final BaseApi api;
    protected final RequestHelper helper;
    protected RequestContext ctx;
    private final RedisHashCache<String> redisHashCache;
    protected final List<ClientRequest> routeRequests;

    protected AbstractRouteFactory(BaseApi api, RequestHelper helper, RedisTemplate<String, String> redisTemplate) {
        this.api = api;
        this.helper = helper;
        this.ctx = RequestContext.getCurrentContext();
        this.redisHashCache = new RedisHashCache<>(redisTemplate);
        // Built eagerly with ctx, so the ctx assignment above must come first; each route yields
        // exactly one request, in the API's route order.
        this.routeRequests = api.getBaseApiRoutes().stream()
                .map(apiRoute -> ParameterUtils.buildRouteRequest(ctx, helper, api, apiRoute))
                .collect(Collectors.toList());
    }

    protected abstract ClientResponse invoke();

    @Override
    public ClientResponse execute() {
        ClientResponse httpResponse;
        // 取缓存数据
        if (api.isCacheable() && ctx.getZuulRequestHeaders().containsKey(SdkConstants.X_CA_SIGNATURE.toLowerCase())) {
            // The cache key is the signature header value itself, so only requests carrying an
            // identical signature share an entry.
            String key = ctx.getZuulRequestHeaders().get(SdkConstants.X_CA_SIGNATURE.toLowerCase());
            if (redisHashCache.has("bravara:gateway:response", key)) {
                log.debug("Get cache >>> key: {}", key);
                // A hit skips invoke() entirely and wraps the stored string as a success response.
                httpResponse = ClientResponse.success(redisHashCache.get("bravara:gateway:response", key));
            } else {
                // upstream may be null; Optional.ofNullable then falls through to orElse and null
                // is returned unchanged.
                ClientResponse upstream = invoke();
                httpResponse = Optional.ofNullable(upstream)
                        .filter(clientResponse -> clientResponse.getStatusCode() == HttpStatus.OK.value())
                        .filter(ClientResponse::isSuccessful)
                        .map(response -> {
                            Map<String, Object> params = new HashMap<>();
                            String result = response.getResponseBody();
                            params.put("key", key);
                            params.put("content", result);
                            params.put("expireTime", api.getCachetime());
                            // 发送事件
                            ApplicationComponents.getCloudBusClient().springCloudBusOutput().send(new CloudBusEvent(this, EventType.RESPONSE_CACHE, params).toMessage());
                            // The body is replaced with a fresh UTF-8 stream of result, so the
                            // caller gets exactly the text that was sent for caching.
                            return response.setBody(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                        }).orElse(upstream);
            }
        } else {
            // Non-cacheable APIs and requests without the signature header always go straight
            // upstream.
            httpResponse = invoke();
        }
        return httpResponse;
    }

    @Deprecated
    public static ClientResponse mergeBody(List<ClientResponse> httpResponses) {
        // An empty list yields an error response and a null list throws NullPointerException from
        // Optional.of. One response passes its body through, and several are chained in list
        // order. The orElse argument is evaluated in every case.
        return Optional.of(httpResponses)
                .filter(CollectionUtils::isEmpty)
                .map(results -> ClientResponse.error("The request did not return the result"))
                .orElse(new ClientResponse().setStatusCode(HttpStatus.OK.value())
                        .setBody(Optional.of(httpResponses)
                                .filter(results -> results.size() == 1)
                                .map(results -> results.iterator().next().getBody())
                                .orElseGet(() -> {
                                    Vector<InputStream> vector = new Vector<>();
                                    // Each response's close() runs right after its body is added,
                                    // and an IOException there is rethrown unchecked.
                                    httpResponses.forEach(httpResponse -> {
                                        vector.addElement(httpResponse.getBody());
                                        try {
                                            httpResponse.close();
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                    });
                                    return new SequenceInputStream(vector.elements());
                                })));
    }

    // 获取响应key, 优先级 (request key) > (path 末段)
    protected static String makeResponseKey(ClientRequest request) {
        // Example: with no key and path "/users/{id}", the text after the last slash is "{id}",
        // which becomes "id". With no slash, lastIndexOf gives -1, so the whole path is kept.
        return StringUtils.hasText(request.key()) ? request.key() :
                request.path()
                        .substring(request.path().lastIndexOf("/") + 1)
                        .replace("{", "")
                        .replace("}", "")
                        .replace("/", "");
    }
}
