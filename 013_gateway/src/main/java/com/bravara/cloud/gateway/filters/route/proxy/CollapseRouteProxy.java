/*
 * Sends several route requests through RouteCollapseCommand inside a Hystrix request context
 * opened for this call. Requests are handled one at a time in list order: each is queued and its
 * result awaited before the next is considered. Once a response carries a Content-Disposition
 * header, the remaining requests are skipped and that response is returned alone; otherwise all
 * responses are merged.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.gateway.filters.route.support.RouteCollapseCommand;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.http.ClientResponse;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import lombok.Builder;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;

import static java.util.stream.Collectors.toList;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

/**
 * 合并请求
 */
public class CollapseRouteProxy extends ApiRouteProxy {

    @Builder
    public CollapseRouteProxy(BaseApi api, ZuulProperties zuulProperties, RequestHelper helper, LoadBalancer loadBalancer, RedisTemplate<String, String> redisTemplate, FallbackProvider fallbackProvider) {
        super(api, zuulProperties, helper, loadBalancer, redisTemplate, fallbackProvider);
    }

    @Override
    public ClientResponse multipleInvoke() {
        AtomicBoolean hasDisposition = new AtomicBoolean(false);
        // Opened before any command is queued and closed after every result is collected, because
        // Hystrix collapsers rely on an initialized request context on the calling thread.
        HystrixRequestContext context = HystrixRequestContext.initializeContext();

        List<ClientResponse> results = routeRequests.stream()
                .filter(request -> !hasDisposition.get())
                .map(request -> RouteCollapseCommand.builder()
                        .api(api)
                        .zuulProperties(zuulProperties)
                        .loadBalancer(loadBalancer)
                        .fallbackProvider(fallbackProvider)
                        .request(request)
                        .build()
                        .queue())
                .map(future -> {
                    try {
                        ClientResponse res = future.get();
                        // The flag follows the latest response, and since the filter then stops
                        // further requests, a true value always belongs to the last entry in the
                        // list.
                        hasDisposition.set(res.getHeaders().containsKey(HttpHeaders.CONTENT_DISPOSITION));
                        return res;
                    } catch (InterruptedException | ExecutionException e) {
                        // The error message uses the API path, not the individual request path.
                        return ClientResponse.error(
                                INTERNAL_SERVER_ERROR,
                                String.format("Request for %s failed: %s", api.getPath(), e.getMessage()));
                    }
                })
                .collect(toList());

        context.close();
        return hasDisposition.get() ? results.get(results.size() - 1) : ClientResponse.merge(results);
    }
}
