/*
 * Pre-stage decoration filter that finds the route from the request path within the application,
 * which leaves out the context path, before handing over to Spring Cloud's standard decoration.
 * For requests already matched to an API, it copies the API's retry flag onto the route. For plain
 * routes, it names the current tracing span and tags it with the route id and an empty apiId. When
 * no route with a location exists, it records a 404 on the span. In every case super.run() still
 * runs afterwards.
 */
package com.bravara.cloud.gateway.filters.pre;

import brave.Tracing;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.netflix.zuul.context.RequestContext;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.Route;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.pre.PreDecorationFilter;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.UrlPathHelper;

/**
 * 路由装饰过滤器：按应用内路径定位路由，设置重试并记录链路信息
 */
public class RouteDecorationFilter extends PreDecorationFilter {
    private static final Logger log = LoggerFactory.getLogger(RouteDecorationFilter.class);
    private UrlPathHelper urlPathHelper = new UrlPathHelper();
    private RouteLocator routeLocator;
    private RequestHelper helper;

    public RouteDecorationFilter(RouteLocator routeLocator, String dispatcherServletPath, ZuulProperties properties, RequestHelper helper) {
        super(routeLocator, dispatcherServletPath, properties, helper);
        this.routeLocator = routeLocator;
        this.helper = helper;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        String requestURI = urlPathHelper.getPathWithinApplication(request);
        log.debug("Zuul route decoration filter >>> {} {}", request.getMethod(), requestURI);
        Route route = routeLocator.getMatchingRoute(requestURI);

        // A route that has no location is handled the same way as no match at all.
        if (Objects.nonNull(route) && Objects.nonNull(route.getLocation())) {
            if (ctx.containsKey("apiKey")) {
                route.setRetryable(((BaseApi) ctx.get("apiKey")).isRetryable());
            } else {
                Tracing.currentTracer().currentSpan()
                        .name(request.getMethod() + " " + route.getPath())
                        .tag("apiId", "")
                        .tag("routeId", route.getId());
            }
        } else {
            // Only the span is marked here; the message carries the in-application path, for
            // example "No route found for uri: /foo".
            helper.setTracerSpan(ctx, HttpStatus.NOT_FOUND.value(), "No route found for uri: " + requestURI);
        }

        return super.run();
    }
}
