/*
 * Registers the gateway's Zuul filters, route mapper, fallback providers and endpoints as Spring
 * beans, with one ApiLocator chosen by the "mysql" profile. That locator is shared by the handler
 * mapping, the API decoration filter and the APIs endpoint. One RequestHelper built from the Zuul
 * properties is shared by the decoration, JWT, flow-limit and routing filters. One Redis template
 * is shared by the flow limiter and both routing filters. The nested StoreConfiguration maps the
 * gateway's JPA entities and repositories only under that same profile, so the tables exist only
 * when the store-backed locator is the one in use.
 */
package com.bravara.cloud.gateway.config;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.constants.Constants;
import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.data.jpa.repository.MyRepositoryImpl;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.ApiLocator;
import com.bravara.cloud.gateway.filters.ApisEndpoint;
import com.bravara.cloud.gateway.filters.BreakerFallbackProvider;
import com.bravara.cloud.gateway.filters.CacheApiDefinitionRepository;
import com.bravara.cloud.gateway.filters.ConsulWatchEndpoint;
import com.bravara.cloud.gateway.filters.StoreApiDefinitionRepository;
import com.bravara.cloud.gateway.filters.discovery.DiscoveryServiceRouteMapper;
import com.bravara.cloud.gateway.filters.post.LoggerFilter;
import com.bravara.cloud.gateway.filters.pre.ApiDecorationFilter;
import com.bravara.cloud.gateway.filters.pre.FlowLimitFilter;
import com.bravara.cloud.gateway.filters.pre.JwtAuthenticationFilter;
import com.bravara.cloud.gateway.filters.pre.RouteDecorationFilter;
import com.bravara.cloud.gateway.filters.route.ApiRibbonRoutingFilter;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.gateway.filters.route.RouteFallbackProvider;
import com.bravara.cloud.gateway.filters.route.RoutingFilter;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.gateway.filters.web.ApiHandlerMapping;
import com.bravara.cloud.gateway.listener.ApiMessageStreamBinder;
import com.bravara.cloud.gateway.service.ApiService;
import com.ecwid.consul.v1.ConsulClient;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.cloud.netflix.ribbon.support.RibbonRequestCustomizer;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.discovery.ServiceRouteMapper;
import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandFactory;
import org.springframework.cloud.netflix.zuul.web.ZuulController;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 网关组件: API 定位, 过滤器, 端点. APIs are stored in the gateway's own tables under profile "mysql", else read
 * from the Redis hashes the admin console publishes.
 */
@Configuration
@ExcludeComponentScan
public class GatewayConfiguration {

    /**
     * Marked primary, so any injection point asking for a RequestHelper gets this bean even if
     * another bean of that type is defined elsewhere in the context.
     */
    @Bean
    @Primary
    public RequestHelper requestHelper(ZuulProperties zuulProperties) {
        return new RequestHelper(zuulProperties);
    }

    /**
     * Active only with the mysql profile; it reads APIs through ApiService instead of the cache.
     */
    @Bean
    @Profile(Constants.PROFILE_GATEWAY_MYSQL)
    public ApiLocator storeApiLocator(ApiService apiService) {
        return new StoreApiDefinitionRepository(apiService);
    }

    /**
     * The "!mysql" condition is the exact complement of the one above, so exactly one ApiLocator
     * bean exists in any run. The beans below that take an ApiLocator therefore get it without a
     * qualifier, and the choice changes only with the active profiles.
     */
    @Bean
    @Profile("!" + Constants.PROFILE_GATEWAY_MYSQL)
    public ApiLocator cacheApiLocator(RedisHashCache<BaseApi> apiCache) {
        return new CacheApiDefinitionRepository(apiCache);
    }

    /**
     * Takes the same ApiLocator bean as apiDecorationFilter and apisEndpoint, so all three see one
     * source of API definitions.
     */
    @Bean
    public ApiHandlerMapping apiHandlerMapping(ApiLocator apiLocator, ZuulController zuulController, ErrorController errorController) {
        ApiHandlerMapping mapping = new ApiHandlerMapping(apiLocator, zuulController);
        // The error controller is not a constructor argument; it is set after the mapping is
        // built.
        mapping.setErrorController(errorController);
        return mapping;
    }

    /**
     * Exposed as a ServiceRouteMapper bean so that apiDecorationFilter below receives it through
     * its parameter.
     */
    @Bean
    public ServiceRouteMapper serviceRouteMapper() {
        return new DiscoveryServiceRouteMapper();
    }

    @Bean
    public ApiDecorationFilter apiDecorationFilter(ApiLocator apiLocator, ZuulProperties zuulProperties,
                                                   RequestHelper helper, ServiceRouteMapper serviceRouteMapper) {
        return new ApiDecorationFilter(apiLocator, zuulProperties, helper, serviceRouteMapper);
    }

    @Bean
    public RouteDecorationFilter routeDecorationFilter(RouteLocator routeLocator, ServerProperties server,
                                                       ZuulProperties zuulProperties, RequestHelper helper) {
        // Only the servlet context path is taken from the server properties. It is read once, when
        // the bean is created, so a later change to it is not seen by this filter.
        return new RouteDecorationFilter(routeLocator, server.getServlet().getContextPath(), zuulProperties, helper);
    }

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter(RequestHelper helper) {
        return new JwtAuthenticationFilter(helper);
    }

    /**
     * Receives the same Redis template as routingFilter and apiRibbonRoutingFilter.
     */
    @Bean
    public FlowLimitFilter flowLimitFilter(RequestHelper helper, RedisTemplate<String, String> redisTemplate) {
        return new FlowLimitFilter(helper, redisTemplate);
    }

    /**
     * Declared with the FallbackProvider return type, so this is the provider injected into
     * routingFilter below.
     */
    @Bean
    public FallbackProvider routeFallbackProvider() {
        return new RouteFallbackProvider();
    }

    @Bean
    public BreakerFallbackProvider breakerFallbackProvider() {
        return new BreakerFallbackProvider();
    }

    /**
     * Of the five arguments, the load balancer is the only one not defined in this class; it must
     * come from another bean in the context.
     */
    @Bean
    public RoutingFilter routingFilter(ZuulProperties zuulProperties, RequestHelper helper, LoadBalancer<?> loadBalancer,
                                       RedisTemplate<String, String> redisTemplate, FallbackProvider fallbackProvider) {
        return new RoutingFilter(zuulProperties, helper, loadBalancer, redisTemplate, fallbackProvider);
    }

    @Bean
    public ApiRibbonRoutingFilter apiRibbonRoutingFilter(RequestHelper helper, RibbonCommandFactory<?> ribbonCommandFactory,
                                                         ObjectProvider<List<RibbonRequestCustomizer>> requestCustomizers,
                                                         RedisTemplate<String, String> redisTemplate) {
        // getIfAvailable with Collections::emptyList gives an empty list when no
        // RibbonRequestCustomizer beans exist, so the filter receives a list rather than null.
        return new ApiRibbonRoutingFilter(helper, ribbonCommandFactory,
                requestCustomizers.getIfAvailable(Collections::emptyList), redisTemplate);
    }

    @Bean
    public LoggerFilter loggerFilter() {
        return new LoggerFilter();
    }

    @Bean
    public ApisEndpoint apisEndpoint(ApiLocator apiLocator, ApiMessageStreamBinder apiMessageStreamBinder) {
        return new ApisEndpoint(apiLocator, apiMessageStreamBinder);
    }

    /**
     * Takes the ConsulClient from the context; with no such bean, startup fails on this method.
     */
    @Bean
    public ConsulWatchEndpoint consulWatchEndpoint(ConsulClient consulClient) {
        return new ConsulWatchEndpoint(consulClient);
    }

    /**
     * 网关库表(api, api_route, hystrix, strategy), only under profile "mysql"
     */
    @Configuration
    @Profile(Constants.PROFILE_GATEWAY_MYSQL)
    @EntityScan("com.bravara.cloud.gateway.domain")
    @EnableJpaRepositories(basePackages = "com.bravara.cloud.gateway.repository", repositoryBaseClass = MyRepositoryImpl.class)
    static class StoreConfiguration {
    }
}
