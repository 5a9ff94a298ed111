/*
 * Bridges in-process events to the gateway. Refresh events change the API handler mapping, and bus
 * events carrying a response-cache entry are written to Redis. An ApiRefreshEvent, such as the one
 * ApiGroupMessageHandler publishes, reaches setDirty with the flag set to true, so the next
 * request re-registers API paths.
 */
package com.bravara.cloud.gateway.listener;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.ApiRefreshEvent;
import com.bravara.cloud.gateway.filters.web.ApiHandlerMapping;

import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ApplicationEventListener {
    private static final Logger log = LoggerFactory.getLogger(ApplicationEventListener.class);

    @Resource
    private ApiHandlerMapping apiHandlerMapping;
    @Resource
    private RedisHashCache<String> redisHashCache;

    @EventListener(classes = ApplicationEvent.class)
    public void onApplicationEvent(ApplicationEvent event) {
        // This method is subscribed to every ApplicationEvent; the filter drops all events that
        // are not ApiRefreshEvent instances.
        Optional.of(event)
                .filter(_event -> _event instanceof ApiRefreshEvent)
                .ifPresent(_event -> apiHandlerMapping.setDirty(true, (ApiRefreshEvent) _event));
    }

    @EventListener(classes = CloudBusEvent.class)
    public void onApplicationEvent(CloudBusEvent event) {
        // The event is ignored unless its RESPONSE_CACHE object is a HashMap holding a "key"
        // entry; a missing object gives an empty Optional rather than an exception.
        Optional.ofNullable(event.getObject(EventType.RESPONSE_CACHE))
                .filter(object -> object instanceof HashMap)
                .map(object -> (HashMap) object)
                .filter(map -> map.containsKey("key"))
                .ifPresent(map -> {
                    log.debug(">>>>>> API response result cache event message received, [{}] to [{}]}",
                            event.getOriginService(), event.getDestinationService());

                    // Writes into the "bravara:gateway:response" hash under the given key.
                    // expireTime must be an Integer number of seconds; when it is absent,
                    // BaseApi.DEFAULT_CACHE_TIMEOUT is used.
                    redisHashCache.put(
                            "bravara:gateway:response",
                            map.get("key"),
                            map.get("content").toString(),
                            map.containsKey("expireTime") ? (int) map.get("expireTime") : BaseApi.DEFAULT_CACHE_TIMEOUT,
                            TimeUnit.SECONDS);
                });
    }
}
