/*
 * Actuator endpoint "apis": reading lists the loaded APIs by id, and writing broadcasts a reset
 * message on the API stream before returning the current list.
 */
package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.message.ApiEventMessage;
import com.bravara.cloud.gateway.listener.ApiMessageStreamBinder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation;

@Endpoint(id = "apis")
public class ApisEndpoint {
    private final ApiLocator routes;
    private final ApiMessageStreamBinder apiMessageStreamBinder;

    public ApisEndpoint(ApiLocator routes, ApiMessageStreamBinder apiMessageStreamBinder) {
        this.routes = routes;
        this.apiMessageStreamBinder = apiMessageStreamBinder;
    }

    @ReadOperation
    private Map<String, BaseApi> invoke() {
        // Keeps getApis order; if two APIs share an id, only the later one stays.
        final Map<String, BaseApi> map = new LinkedHashMap<>();
        routes.getApis().forEach(api -> {
            map.put(api.getId(), api);
        });
        return map;
    }

    @WriteOperation
    public Object reset() {
        apiMessageStreamBinder.apiRouteStreamOutput()
                .send(new ApiEventMessage().setType(ApiEventMessage.Type.RESET).toMessage());
        // The list is read right after sending, from this instance's locator.
        return invoke();
    }
}
