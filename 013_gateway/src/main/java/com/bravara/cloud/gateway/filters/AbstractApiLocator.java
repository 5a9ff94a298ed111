/*
 * Keeps the known APIs in memory, keyed by "<stage>:<sn>", and answers route lookups for the
 * gateway. The map is filled lazily by the subclass's refresh on first use, then changed only by
 * swapping in an edited copy, so a reader always sees one whole map.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.kit.HttpKit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.util.StringUtils;

public abstract class AbstractApiLocator implements ApiLocator {
    private static final Logger log = LoggerFactory.getLogger(AbstractApiLocator.class);

    protected AtomicReference<Map<String, BaseApi>> apis = new AtomicReference<>();
    private PathMatcher pathMatcher = new AntPathMatcher();

    @Override
    public void putApi(BaseApi api) {
        log.debug(">>>>>> save api of {} with {}", api.getStage(), api.getSn());
        // Loads the stored APIs first, since the update below needs a map. updateAndGet may rerun
        // its function under contention, so the function works on a copy.
        if (Objects.isNull(apis.get())) refresh();
        apis.updateAndGet(map -> {
            Map<String, BaseApi> apiMap = new LinkedHashMap<>(map);
            apiMap.put(api.getStage() + ":" + api.getSn(), api);
            return apiMap;
        });
    }

    @Override
    public void removeApi(String sn, Stage stage) {
        log.debug(">>>>>> remove api of {} with {}", stage, sn);
        if (Objects.isNull(apis.get())) refresh();
        apis.updateAndGet(map -> {
            Map<String, BaseApi> apiMap = new LinkedHashMap<>(map);
            apiMap.remove(stage + ":" + sn);
            return apiMap;
        });
    }

    @Override
    public List<BaseApi> getApis() {
        if (Objects.isNull(apis.get())) refresh();
        return new ArrayList<>(apis.get().values());
    }

    @Override
    public BaseApi getMatchingApi(String path, String httpMethod, String stage) {
        if (StringUtils.isEmpty(path)) return null;
        return getApis().stream()
                .filter(api -> Objects.isNull(api.getHttpMethod()) || api.getHttpMethod().name().equals(httpMethod))
                .filter(api -> api.getStage().name().equalsIgnoreCase(stage))
                .filter(api -> {
                    String apiPath = api.getPath();
                    // Template paths must match and yield at least one variable: "/users/{id}"
                    // against "/users/42" gives {id=42}, size 1. AntPathMatcher throws
                    // IllegalStateException when the path does not fit the template, which counts
                    // as no match.
                    if (HttpKit.isUriTemplate(apiPath)) {
                        try {
                            return pathMatcher.extractUriTemplateVariables(apiPath, path).size() > 0;
                        } catch (IllegalStateException e) {
                            return false;
                        }
                    }
                    return pathMatcher.match(apiPath, path);
                })
                .findFirst().orElse(null);
    }
}
