/*
 * Builds the documentation record for one controller method. The public filter reads the method's
 * Spring mapping annotation to set the HTTP method and to extend the class prefix already held in
 * the BaseApi. It then passes the Api annotation to the private overload, which copies its
 * settings and parameters and builds the single route. The public overload's steps must come
 * first, because the private one reads the path and HTTP method they set.
 */
package com.bravara.cloud.core.api;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.api.annotation.Api;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 接口 过滤器
 *
 */
public class ApiFilter {
    /**
     * Applies the first Spring mapping annotation found on the method, checked in the order
     * RequestMapping, Get, Post, Put, Delete. Its path is appended to the class prefix already in
     * api. Only the first entry of each value (or path) or method array is used.
     */
    public static void filter(BaseApi api, Method method) {
        if (method.isAnnotationPresent(RequestMapping.class)) {
            Optional.of(method.getAnnotation(RequestMapping.class)).ifPresent(mapping -> {
                // A RequestMapping without a method attribute leaves the HTTP method as it was;
                // with several methods, only the first is kept.
                Optional.of(mapping.method()).filter(val -> val.length > 0).ifPresent(val -> api.setHttpMethod(HttpMethod.valueOf(val[0].name())));
                // Paths are concatenated with no separator added, so prefix "/user" plus "/list"
                // gives "/user/list", but "/user" plus "list" gives "/userlist".
                Optional.of(mapping.value().length > 0 ? mapping.value() : mapping.path()).filter(val -> val.length > 0).ifPresent(val -> api.setPath(api.getPath() + val[0]));
            });
        } else if (method.isAnnotationPresent(GetMapping.class)) {
            api.setHttpMethod(HttpMethod.GET);
            Optional.of(method.getAnnotation(GetMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path()).filter(val -> val.length > 0).ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(PostMapping.class)) {
            api.setHttpMethod(HttpMethod.POST);
            Optional.of(method.getAnnotation(PostMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path()).filter(val -> val.length > 0).ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(PutMapping.class)) {
            api.setHttpMethod(HttpMethod.PUT);
            Optional.of(method.getAnnotation(PutMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path()).filter(val -> val.length > 0).ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(DeleteMapping.class)) {
            api.setHttpMethod(HttpMethod.DELETE);
            Optional.of(method.getAnnotation(DeleteMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path()).filter(val -> val.length > 0).ifPresent(val -> api.setPath(api.getPath() + val[0]));
        }

        // The method must carry Api, since the private overload reads its attributes without a
        // null check; register only passes methods filtered on Api.
        filter(api, method.getAnnotation(com.bravara.cloud.core.api.annotation.Api.class));
    }

    private static void filter(BaseApi api, com.bravara.cloud.core.api.annotation.Api _api) {
        api.setName(_api.name())
                .setDescription(_api.description())
                .setStage(_api.stage())
                .setParamMode(_api.mode())
                .setBody(_api.body())
                .setAuthorized(_api.authorized())
                .setContentType(_api.contentType().name())
                .setCacheable(_api.cacheable())
                .setCachetime(_api.cachetime())
                .setMock(_api.mock())
                .setRequestParams(Stream.of(_api.params())
                        .map(param -> new ParameterDTO()
                                .setName(param.name())
                                .setRequired(ParamPosition.PATH.equals(param.position()) || param.required())
                                .setPosition(param.position())
                                .setType(param.type())
                                .setSystem(param.system())
                                .setDefaultValue(param.defaultValue())
                                .setDescription(param.description())
                                .setDocVisible(param.docVisible())
                                .setDocOrder(param.docOrder())
                                .setReferenceName(param.name())
                                .setReferencePosition(param.position()))
                        .collect(Collectors.toList()))
                .setBaseApiRoutes(Lists.newArrayList(new BaseApiRoute()
                        .setHttpMethod(api.getHttpMethod())
                        .setUrl("service://".concat(ApplicationComponents.appName()).concat(StringUtils.isEmpty(api.getPath()) ? "/" : api.getPath()))
                        .setRouteParams(api.getRequestParams()))
                );

        // An empty path is set to "/" only after the route URL has been built, so both end in "/".
        // The stored path is also the hash field under which the record is cached.
        if (StringUtils.isEmpty(api.getPath())) api.setPath("/");
    }
}
