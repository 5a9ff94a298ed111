/*
 * Route-stage filter for API requests marked for custom routing. Mock APIs are answered by
 * MockRouteProxy. APIs that have routes are answered by an AsyncRouteProxy built from this
 * filter's properties, load balancer, Redis template and fallback provider. Either way, the result
 * goes to the client through RequestHelper.setResponse, and Zuul's own forwarding is turned off.
 * The filter order constant places it among the other route filters.
 */
package com.bravara.cloud.gateway.filters.route;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.proxy.AsyncRouteProxy;
import com.bravara.cloud.gateway.filters.route.proxy.MockRouteProxy;
import com.bravara.cloud.gateway.filters.support.GwFilterConstants;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.data.redis.core.RedisTemplate;

public class RoutingFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(RoutingFilter.class);
    private final ZuulProperties zuulProperties;
    private final RequestHelper helper;
    private final LoadBalancer loadBalancer;
    private final RedisTemplate<String, String> redisTemplate;
    private final FallbackProvider fallbackProvider;

    public RoutingFilter(ZuulProperties zuulProperties,
                         RequestHelper helper,
                         LoadBalancer loadBalancer,
                         RedisTemplate<String, String> redisTemplate,
                         FallbackProvider fallbackProvider) {
        this.zuulProperties = zuulProperties;
        this.helper = helper;
        this.loadBalancer = loadBalancer;
        this.redisTemplate = redisTemplate;
        this.fallbackProvider = fallbackProvider;
    }

    @Override
    public String filterType() {
        return "route";
    }

    @Override
    public int filterOrder() {
        return GwFilterConstants.ROUTING_FILTER_ORDER;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // All four conditions are required: no earlier error, a matched API, no forward.to target,
        // and customRouteKey set to true. Without customRouteKey, the request is left to the other
        // route filters.
        return Objects.isNull(ctx.getThrowable())
                && ctx.containsKey("apiKey")
                && !ctx.containsKey("forward.to")
                && ctx.getBoolean("customRouteKey", false);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        log.debug("Routing filter >>> {}", ctx.getRequest().getRequestURL());

        helper.addIgnoredHeaders();
        BaseApi api = (BaseApi) ctx.get("apiKey");
        // A mock takes precedence over any configured routes.
        if (api.isMock()) {
            helper.setResponse(ctx, MockRouteProxy.builder().api(api).build().execute());
        } else if (CollectionUtils.isNotEmpty(api.getBaseApiRoutes())) {
            helper.setResponse(ctx, AsyncRouteProxy.builder().api(api)
                    .zuulProperties(zuulProperties)
                    .helper(helper)
                    .loadBalancer(loadBalancer)
                    .redisTemplate(redisTemplate)
                    .fallbackProvider(fallbackProvider)
                    .build().execute());
        }

        // Stops Zuul from sending the request upstream a second time, since the response has
        // already been produced above.
        ctx.setSendZuulResponse(false);
        return null;
    }
}
