package com.bravara.cloud.gateway.filters;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.cloud.netflix.zuul.filters.SimpleRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

public class StaticRouteLocator extends SimpleRouteLocator implements RouteLocator {
    private static final Logger log = LoggerFactory.getLogger(StaticRouteLocator.class);

    private static final String DEFAULT_ROUTE = "/**";

    /**
     * Package-private so DynamicRouteLocator, in the same package, can assign them after calling
     * super.
     */
    ZuulProperties properties;
    String servletPath;
    DiscoveryClient discovery;

    public StaticRouteLocator(String servletPath, ZuulProperties properties) {
        super(servletPath, properties);
        this.servletPath = servletPath;
        this.properties = properties;
    }

    @Override
    public Collection<String> getIgnoredPaths() {
        return properties.getIgnoredPatterns();
    }

    @Override
    protected LinkedHashMap<String, ZuulProperties.ZuulRoute> locateRoutes() {
        Map<String, ZuulProperties.ZuulRoute> routesMap = super.locateRoutes();

        if (this.discovery != null) {
            Map<String, ZuulProperties.ZuulRoute> staticServices = Maps.newLinkedHashMap();
            routesMap.values().forEach(route -> {
                // Configured routes are indexed by serviceId, falling back to the route id, so a
                // discovered service can be paired with its configured route.
                String serviceId = route.getServiceId() != null ? route.getServiceId() : route.getId();
                if (serviceId != null) staticServices.put(serviceId, route);
            });

            List<String> services = discovery.getServices();
            String[] ignored = this.properties.getIgnoredServices().toArray(new String[0]);
            services.forEach(serviceId -> {
                String key = "/" + serviceId + DEFAULT_ROUTE;
                // A configured route for the service that has no url and an empty location gets
                // the serviceId as its location.
                if (staticServices.containsKey(serviceId) && staticServices.get(serviceId).getUrl() == null) {
                    ZuulProperties.ZuulRoute staticRoute = staticServices.get(serviceId);

                    if (StringUtils.isEmpty(staticRoute.getLocation()))
                        staticRoute.setLocation(serviceId);
                }

                if (!PatternMatchUtils.simpleMatch(ignored, serviceId) && !routesMap.containsKey(key))
                    routesMap.put(key, new ZuulProperties.ZuulRoute(key, serviceId));
            });
        }

        if (routesMap.get(DEFAULT_ROUTE) != null) {
            ZuulProperties.ZuulRoute defaultRoute = routesMap.get(DEFAULT_ROUTE);
            routesMap.remove(DEFAULT_ROUTE);
            routesMap.put(DEFAULT_ROUTE, defaultRoute);
        }

        LinkedHashMap<String, ZuulProperties.ZuulRoute> values = Maps.newLinkedHashMap();
        routesMap.forEach((path, route) -> {
            if (!path.startsWith("/")) path = "/" + path;

            if (StringUtils.hasText(this.properties.getPrefix())) {
                path = this.properties.getPrefix() + path;
                if (!path.startsWith("/")) path = "/" + path;
            }
            values.put(path, route);

        });

        return values;
    }
}
