/*
 * Keeps an in-memory map of Api records, keyed by id, alongside the Zuul routes built by
 * StaticRouteLocator, and resolves a path, HTTP method and stage to one of those records. The map
 * sits in an AtomicReference and is replaced as a whole by a modified copy on each put or remove,
 * so a reader holds either the old map or the new one. refresh rebuilds both the routes and the
 * map from the IApi store. getApis loads the map lazily the first time. putApi and removeApi write
 * through to the store as well as to the map.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.gateway.store.domain.Api;
import com.bravara.cloud.gateway.store.service.IApi;
import com.bravara.cloud.orm.jpa.specification.bean.Condition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.util.RequestUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

public class DynamicRouteLocator extends StaticRouteLocator implements IRouteLocator {
    private final static Logger log = LoggerFactory.getLogger(DynamicRouteLocator.class);
    private IApi apiService;
    private String dispatcherServletPath = "/";
    private PathMatcher pathMatcher = new AntPathMatcher();
    /**
     * Null until the first refresh; getApis treats that null as the signal to load.
     */
    private AtomicReference<Map<String, Api>> apis = new AtomicReference<>();

    public DynamicRouteLocator(String servletPath,
                               ZuulProperties properties,
                               IApi apiService,
                               DiscoveryClient discovery) {
        super(servletPath, properties);
        if (properties.isIgnoreLocalService()) {
            discovery.getServices().stream()
                    .filter(localServiceId -> !properties.getIgnoredServices().contains(localServiceId))
                    .forEach(localServiceId -> properties.getIgnoredServices().add(localServiceId));
        }
        // With an empty servletPath this keeps "/", and getMatchingApi strips no dispatcher prefix
        // for "/".
        if (StringUtils.hasText(servletPath)) {
            this.dispatcherServletPath = servletPath;
        }
        this.properties = properties;
        // The Zuul servlet path that getMatchingApi strips comes from ZuulProperties, not from the
        // constructor argument.
        this.servletPath = properties.getServletPath();
        // Assigned after super, and StaticRouteLocator.locateRoutes merges discovered services
        // only once this is non-null.
        this.discovery = discovery;
        this.apiService = apiService;
        log.debug("Discovery route locator inject.");
    }

    @Override
    public void putApi(Api api) {
        // Needs refresh or getApis to have run first, because the map is copied and swapped.
        // The entry is stored under the id the api has after saving.
        Map<String, Api> apiMap = new HashMap<>(this.apis.get());

        // A stored record with the same sn and stage lends its id to the incoming api; with no
        // match the id is set to null before saving.
        Api _api = apiService.findOne(Condition.NEW()
                .eq("sn", api.getSn()).eq("stage", api.getStage()));
        api.setId(_api != null ? _api.getId() : null);
        apiService.save(api);
        apiMap.put(api.getId(), api);
        this.apis.getAndSet(apiMap);
    }

    @Override
    public void removeApi(Api api) {
        // The map entry is found by id, but the store delete matches sn and stage, so the api
        // passed in needs all three.
        Map<String, Api> apiMap = new HashMap<>(this.apis.get());
        if (apiMap.containsKey(api.getId())) {
            apiMap.remove(api.getId());
        }
        this.apis.set(apiMap);
        apiService.delete(Condition.NEW()
                .eq("sn", api.getSn()).eq("stage", api.getStage()));
    }

    @Override
    public void refresh() {
        // Routes are rebuilt before the api map is reloaded; Collectors.toMap throws
        // IllegalStateException if two loaded records share an id.
        super.doRefresh();
        this.apis.set(locateApis().stream().collect(Collectors.toMap(IdEntity::getId, a -> a)));
        log.debug("Locate routes: {}", JSON.build().obj2json(locateRoutes()));
        log.debug("Locate apis: {}", JSON.build().obj2json(apis));
    }

    @Override
    public Api getMatchingApi(final String path, String httpMethod, String stage) {
        log.debug("Finding route for path: {}", path);
        // Example: with dispatcherServletPath "/api", path "/api/orders/1" becomes "/orders/1";
        // the substring assumes the path really starts with that prefix.
        String pathToUse = path;
        if (RequestUtils.isDispatcherServletRequest() && StringUtils.hasText(this.dispatcherServletPath)
                && !this.dispatcherServletPath.equals("/")) {
            pathToUse = pathToUse.substring(this.dispatcherServletPath.length());
            log.debug("Stripped dispatcherServletPath");
        } else if (RequestUtils.isZuulServletRequest()
                       && StringUtils.hasText(this.servletPath) && !this.servletPath.equals("/")) {
            pathToUse = pathToUse.substring(this.servletPath.length());
            log.debug("Stripped zuulServletPath");
        }
        // A path matching an ignored pattern yields null; otherwise any api whose Ant pattern
        // matches and whose stage and method enum names equal the given strings exactly is
        // returned, so with several matches which one comes back is not fixed.
        return Optional.of(pathToUse)
                .filter(p -> !this.matchesIgnoredPatterns(p))
                .map(p -> getApis().stream()
                              .filter(api -> this.pathMatcher.match(api.getPath(), p))
                              .filter(api -> api.getStage().name().equals(stage))
                              .filter(api -> api.getHttpMethod().name().equals(httpMethod))
                              .findAny().orElse(null))
                .orElse(null);
    }

    @Override
    public List<Api> getApis() {
        if (this.apis.get() == null) {
            refresh();
        }
        // Returns a new list of the map's values, so callers never hold the map itself.
        return this.apis.get().entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /**
     * An empty Condition is passed, and whatever it returns becomes the whole api map on refresh.
     */
    private List<Api> locateApis() {
        return apiService.findAllPage(Condition.NEW());
    }
}
