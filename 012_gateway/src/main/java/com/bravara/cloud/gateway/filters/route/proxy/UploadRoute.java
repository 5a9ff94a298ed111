/*
 * Streams the incoming request body unchanged to the first configured route target, with HTTP
 * tracing attached. The constructor fills the path, header and query maps that the parent's
 * validation and initRoute read, so they are ready before route() runs.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import brave.http.HttpTracing;

import com.bravara.cloud.gateway.filters.route.support.AbstractRouteFactory;
import com.bravara.cloud.gateway.filters.route.support.RouteRequest;
import com.bravara.cloud.gateway.filters.route.support.RouteResult;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.gateway.store.domain.Api;
import com.bravara.cloud.gateway.store.domain.ApiRoute;
import com.bravara.cloud.kit.HttpKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;

/**
 * 网关文件上传路由
 */
@Slf4j
public class UploadRoute extends AbstractRouteFactory {
    private final HttpTracing httpTracing;

    @Builder
    public UploadRoute(Api api, RequestHelper helper, LoadBalancerClient loadBalancer, HttpTracing httpTracing) {
        super(api, helper, loadBalancer);
        this.httpTracing = httpTracing;
        // The context path is stripped before matching, so with context /gw and URI /gw/files/7
        // the API path is matched against /files/7.
        this.pathParams = HttpKit.stringToPathParamsMap(api.getPath(), request.getRequestURI().substring(request.getContextPath().length()));
        this.headers = helper.buildRouteHeaders(request, api.getSensitiveHeaders());
        this.queryParams = helper.buildRequestQueryParams(request);
    }

    @Override
    public RouteResult runRoute() {
        // Only the first ApiRoute is used; any further routes of the API are ignored.
        Optional<ApiRoute> route = api.getApiRoutes().stream().findFirst();
        if (!route.isPresent()) {
            return error("No routing service.");
        }

        // The servlet input stream is closed when the call returns or fails.
        try (InputStream is = request.getInputStream()) {
            RouteRequest routeRequest = initRoute(route.get());
            log.debug("Request for route url '{}'", routeRequest.getRequestUrl());
            return RouteResult.wrap(routeRequest.getHttpRequest().httpTracing(httpTracing)
                    .okcall(routeRequest.getRequestUrl(), is));
        } catch (IOException e) {
            // An IOException in this block becomes a logged error result, recorded in the Zuul
            // context.
            return error("Request input stream parse occurrence exception");
        }
    }
}
