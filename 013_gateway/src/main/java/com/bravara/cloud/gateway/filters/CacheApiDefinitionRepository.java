/*
 * Locator whose APIs come from Redis, one hash per publish stage; it only reads the cache and
 * never writes to it.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheApiDefinitionRepository extends AbstractApiLocator {
    private static final Logger log = LoggerFactory.getLogger(CacheApiDefinitionRepository.class);

    private final RedisHashCache<BaseApi> apiCache;

    public CacheApiDefinitionRepository(RedisHashCache<BaseApi> apiCache) {
        this.apiCache = apiCache;
    }

    /**
     * Removes the entry only when a loaded API has this sn and stage, so unknown pairs are a
     * no-op; a null sn throws NullPointerException.
     */
    @Override
    public void removeApi(String sn, Stage stage) {
        // 比对移除列表
        getApis().stream()
                .filter(api -> sn.equals(api.getSn()) && stage.equals(api.getStage()))
                .findFirst()
                .ifPresent(api -> super.removeApi(api.getSn(), stage));
    }

    @Override
    public void refresh() {
        // Reads one hash per stage under "bravara:api:routes:" + stage and keys each API by
        // "<stage>:<sn>", as putApi and removeApi do. The whole map is then swapped in at once.
        Map<String, BaseApi> apiMap = new HashMap<>();
        Stream.of(Stage.values())
                .map(stage -> apiCache.get("bravara:api:routes:" + stage, BaseApi.class))
                .forEach(map -> {
                    // If two hashes hold the same stage and sn, the one read later wins.
                    map.values().forEach(api -> {
                        apiMap.put(api.getStage() + ":" + api.getSn(), api);
                    });
                });
        // With a HashMap here, getMatchingApi's first match follows hash order, not stored order.
        apis.set(apiMap);
        log.debug("Locate apis size: {}", apiMap.size());
    }
}
