/*
 * When the context is set, this finds every bean annotated with @AutoApi and unwraps AOP proxies
 * to the real class. It turns each public method marked @ApiDoc into a BaseApi record built from
 * the class-level mapping prefix, the method's Spring mapping annotation and the ApiDoc
 * attributes. Each record is written to a Redis hash named by its stage, under the field
 * "HTTP-method path". Two methods with the same method and path in one stage therefore overwrite
 * each other. The class only applies when a RedisHashCache bean exists.
 */
package com.bravara.cloud.core.api;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpMethod;
import org.springframework.lang.NonNull;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 接口收集
 */
@ConditionalOnBean(RedisHashCache.class)
public class ApiCollectorAutoConfiguration implements ApplicationContextAware {
    @Resource
    private RedisHashCache<BaseApi> redisHashCache;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        // The annotated-bean map is empty rather than null when nothing matches, so nothing is
        // registered. Proxies are unwrapped so annotations are read from the user class, not from
        // the proxy class.
        Optional.of(applicationContext.getBeansWithAnnotation(AutoApi.class))
            .ifPresent(beans -> beans.forEach((key, value) -> register(AopUtils.isAopProxy(value) ? AopUtils.getTargetClass(value) : value.getClass())));
    }

    private void register(Class<?> clazz) {
        AutoApi apiCollector = clazz.getAnnotation(AutoApi.class);
        // Class prefix is the first entry of value, else of path, else "". For example,
        // @RequestMapping("/user") gives "/user".
        String path = Optional.ofNullable(clazz.getAnnotation(RequestMapping.class))
            .map(rm -> rm.value().length > 0 ? rm.value() : rm.path())
            .filter(val -> val.length > 0)
            .map(val -> val[0])
            .orElse("");

        // getMethods covers public methods only, inherited ones included. Each documented method
        // starts its own BaseApi from the class prefix.
        Stream.of(clazz.getMethods()).filter(method -> method.isAnnotationPresent(ApiDoc.class)).forEach(method -> {
            BaseApi api = new BaseApi().setPath(path).setGroupName(apiCollector.value());
            convertApi(api, method);
            // Example: stage "v1" with GET /user/list is stored in hash "bravara:api:doc:v1" under
            // field "GET /user/list". A method with no recognised mapping has a null HTTP method,
            // so its field starts with "null".
            redisHashCache.put("bravara:api:doc:" + api.getStage(), api.getHttpMethod() + " " + api.getPath(), api);
        });
    }

    private void convertApi(BaseApi api, Method method) {
        // Only the first matching annotation in this chain is used: RequestMapping, then Get,
        // Post, Put and Delete. Any other mapping kind leaves the HTTP method unset and the path
        // as the class prefix.
        if (method.isAnnotationPresent(RequestMapping.class)) {
            Optional.of(method.getAnnotation(RequestMapping.class)).ifPresent(requestMapping -> {
                // With several methods listed only the first is kept. With none, the HTTP method
                // stays unset.
                Optional.of(requestMapping.method())
                    .filter(val -> val.length > 0)
                    .ifPresent(val -> api.setHttpMethod(HttpMethod.valueOf(val[0].name())));

                // Method path is appended by plain concatenation, for example "/user" + "/list" =
                // "/user/list". Only the first of several paths counts.
                Optional.of(requestMapping.value().length > 0 ? requestMapping.value() : requestMapping.path())
                    .filter(val -> val.length > 0)
                    .ifPresent(val -> api.setPath(api.getPath() + val[0]));
            });
        } else if (method.isAnnotationPresent(GetMapping.class)) {
            api.setHttpMethod(HttpMethod.GET);
            Optional.of(method.getAnnotation(GetMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path())
                .filter(val -> val.length > 0)
                .ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(PostMapping.class)) {
            api.setHttpMethod(HttpMethod.POST);
            Optional.of(method.getAnnotation(PostMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path())
                .filter(val -> val.length > 0)
                .ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(PutMapping.class)) {
            api.setHttpMethod(HttpMethod.PUT);
            Optional.of(method.getAnnotation(PutMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path())
                .filter(val -> val.length > 0)
                .ifPresent(val -> api.setPath(api.getPath() + val[0]));
        } else if (method.isAnnotationPresent(DeleteMapping.class)) {
            api.setHttpMethod(HttpMethod.DELETE);
            Optional.of(method.getAnnotation(DeleteMapping.class)).map(m -> m.value().length > 0 ? m.value() : m.path())
                .filter(val -> val.length > 0)
                .ifPresent(val -> api.setPath(api.getPath() + val[0]));
        }

        // ApiDoc is present here because register only passes methods that carry it.
        convertApi(api, method.getAnnotation(ApiDoc.class));
    }

    private void convertApi(BaseApi api, ApiDoc _api) {
        // The chain runs left to right, so the request params and HTTP method are already set when
        // the route argument reads them back from api.
        api.setName(_api.name()).setDescription(_api.description())
            .setStage(_api.stage()).setParamMode(_api.mode()).setBody(_api.body())
            .setAuthorized(_api.authorized()).setContentType(_api.contentType().name())
            .setCacheable(_api.cacheable()).setCachetime(_api.cachetime()).setMock(_api.mock())
            .setRequestParams(Stream.of(_api.params()).map(param ->
                new ParameterDTO().setName(param.name())
                    .setRequired(ParamPosition.PATH.equals(param.position()) || param.required())
                    .setPosition(param.position()).setType(param.type())
                    .setSystem(param.system()).setDefaultValue(param.defaultValue())
                    .setDescription(param.description()).setDocVisible(param.docVisible())
                    .setDocOrder(param.docOrder()).setReferenceName(param.name())
                    .setReferencePosition(param.position())
            ).collect(Collectors.toList()))
            .setBaseApiRoutes(Lists.newArrayList(
                new BaseApiRoute()
                    .setHttpMethod(api.getHttpMethod())
                    .setUrl("service://".concat(ApplicationComponents.appName()).concat(StringUtils.isEmpty(api.getPath()) ? "/" : api.getPath()))
                    .setRouteParams(api.getRequestParams())
            ));

        // The empty path is normalised only after the route is built, so the Redis field in
        // register uses "/".
        if (StringUtils.isEmpty(api.getPath())) {
            api.setPath("/");
        }
    }
}
