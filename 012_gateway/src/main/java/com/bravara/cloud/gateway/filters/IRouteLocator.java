package com.bravara.cloud.gateway.filters;

import com.bravara.cloud.gateway.store.domain.Api;

import java.util.List;

import org.springframework.cloud.netflix.zuul.filters.RouteLocator;

/**
 * Extends Zuul's RouteLocator with operations that add, remove, list and match Api records by
 * path, method and stage, and with a reload.
 */
public interface IRouteLocator extends RouteLocator {
    void putApi(Api api);

    void removeApi(Api api);

    List<Api> getApis();

    Api getMatchingApi(String path, String httpMethod, String stage);

    void refresh();
}
