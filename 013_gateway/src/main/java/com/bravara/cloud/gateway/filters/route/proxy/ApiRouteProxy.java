/*
 * Base class for API routes that forward requests to backend services through Hystrix-wrapped
 * client calls. The constructor renames the current trace span to the HTTP verb plus the API path.
 * invoke then chooses how to run the prepared route requests: a single one runs as an
 * OkHttpCommand and is awaited, and any other count goes to the subclass's multipleInvoke.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.gateway.filters.route.okhttp.OkHttpCommand;
import com.bravara.cloud.gateway.filters.route.support.AbstractRouteFactory;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;

import java.util.concurrent.ExecutionException;

import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.data.redis.core.RedisTemplate;

import static brave.Tracing.currentTracer;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

/**
 * API路由中转
 */
public abstract class ApiRouteProxy extends AbstractRouteFactory {
    /**
     * These are shared with subclasses, which pass them into every command they build.
     */
    final ZuulProperties zuulProperties;
    final LoadBalancer loadBalancer;
    final FallbackProvider fallbackProvider;

    /**
     * Must run while a trace span is current, because the constructor renames that span rather
     * than creating one.
     */
    ApiRouteProxy(BaseApi api, ZuulProperties zuulProperties, RequestHelper helper, LoadBalancer loadBalancer, RedisTemplate<String, String> redisTemplate, FallbackProvider fallbackProvider) {
        super(api, helper, redisTemplate);
        this.zuulProperties = zuulProperties;
        this.loadBalancer = loadBalancer;
        this.fallbackProvider = fallbackProvider;

        // Set tracer span name
        currentTracer().currentSpan().name(helper.getVerb(ctx) + " " + api.getPath());
    }

    /**
     * Called by invoke for zero or several route requests; implementations combine the results
     * into one response.
     */
    public abstract ClientResponse multipleInvoke();

    @Override
    public ClientResponse invoke() {
        // 单个请求
        if (routeRequests.size() == 1) {
            ClientRequest request = routeRequests.get(0);
            try {
                return OkHttpCommand.builder()
                        .api(api)
                        .zuulProperties(zuulProperties)
                        .loadBalancer(loadBalancer)
                        .fallbackProvider(fallbackProvider)
                        .request(request)
                        .build()
                        .queue()
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted wait or a failure thrown out of the command becomes a 500
                // response naming the request path, instead of an exception.
                return ClientResponse.error(INTERNAL_SERVER_ERROR, String.format("Request for %s failed: %s", request.path(), e.getMessage()));
            }
        }
        // 多个请求，异步组装
        return multipleInvoke();
    }
}
