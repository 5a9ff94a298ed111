package com.bravara.cloud.gateway.filters.route.proxy;

import com.bravara.cloud.core.http.client.HttpRequest;
import com.bravara.cloud.core.http.client.HttpResult;
import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.core.web.ApplicationComponents;
import com.bravara.cloud.domain.type.ParamMode;
import com.bravara.cloud.domain.type.ParamPosition;
import com.bravara.cloud.dto.gateway.ParameterDTO;
import com.bravara.cloud.gateway.filters.route.IRouteFactory;
import com.bravara.cloud.gateway.filters.route.support.RouteRequest;
import com.bravara.cloud.gateway.filters.route.support.RouteResult;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.gateway.filters.support.Validate;
import com.bravara.cloud.gateway.store.domain.Api;
import com.bravara.cloud.gateway.store.domain.ApiRoute;
import com.bravara.cloud.kit.HttpKit;
import com.google.common.collect.Maps;
import com.netflix.zuul.context.RequestContext;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Description: 路由
 */
public abstract class RouteFactory implements IRouteFactory {
    private static final Logger log = LoggerFactory.getLogger(RouteFactory.class);
    /**
     * Read during construction from the thread-bound Zuul RequestContext, so an instance must be
     * created on the thread that serves the request.
     */
    protected HttpServletRequest request = RequestContext.getCurrentContext().getRequest();
    protected RequestHelper helper;
    protected Api api;
    protected Map<String, String> headers;                      // header 参数
    Map<String, String> pathParams;                             // path 参数
    Map<String, String> queryParams;                            // query 参数
    List<RouteRequest> routeRequests;
    /**
     * Passed by route() to getRouteResult, which prefixes it with the stage before using it as the
     * cache field.
     */
    String cacheKey = null;
    private LoadBalancerClient loadBalancer;
    /**
     * Only the four-argument constructor sets this, and getRouteResult dereferences it for
     * cacheable Apis, so those need that constructor.
     */
    private RedisTemplate<String, String> redisTemplate;

    RouteFactory(Api api, RequestHelper helper, LoadBalancerClient loadBalancer) {
        this.api = api;
        this.helper = helper;
        this.loadBalancer = loadBalancer;
    }

    RouteFactory(Api api, RequestHelper helper, LoadBalancerClient loadBalancer, RedisTemplate<String, String> redisTemplate) {
        this(api, helper, loadBalancer);
        this.redisTemplate = redisTemplate;
    }

    /**
     * Does the actual upstream calls; getRouteResult invokes it when caching is off or on a cache
     * miss.
     */
    abstract RouteResult runRoute();

    @Override
    public RouteResult route() {
        try {
            // In PASSTHROUGH mode the parameters go out unchecked, as well as unmapped in
            // initRoute.
            if (!ParamMode.PASSTHROUGH.equals(api.getParamMode())) {
                Validate validate = Validate.builder()
                        .api(api)
                        .headers(headers)
                        .pathParams(pathParams)
                        .queryParams(queryParams)
                        .build();
                if (!validate.isPass()) {
                    return error(validate.getErrMsg());
                }
            }

            return getRouteResult(cacheKey);
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    private RouteResult getRouteResult(String key) {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Scopes entries by the X-Ca-Stage context value: stage "test" with key "k1" gives
        // "test:k1". This local shadows the field of the same name.
        String cacheKey = ctx.get("X-Ca-Stage") + ":" + key;

        RouteResult routeResult;
        if (api.isCacheable() && StringUtils.hasText(cacheKey)) {
            // Every cached response lives in the one Redis hash CACHE_ROUTE_RESPONSE, with the
            // stage-prefixed key as its field.
            BoundHashOperations<String, String, String> opts = redisTemplate.boundHashOps("CACHE_ROUTE_RESPONSE");
            // A hit returns the stored body. On a miss, a successful result is passed to the
            // "apiCache" event with its key, content and expiry time, and the listener does the
            // storing. A null or failed result is returned without caching.
            routeResult = Optional.of(opts)
                    // 获取缓存
                    .filter(opt -> opt.hasKey(cacheKey))
                    .map(opt -> {
                        log.debug("Get cache >>> key: {}", cacheKey);
                        return RouteResult.wrap(opt.get(cacheKey));
                    })
                    // 调用API缓存
                    .orElseGet(() -> {
                        RouteResult routed = runRoute();
                        return Optional.ofNullable(routed).filter(RouteResult::isSuccess)
                                    .map(result -> {
                                        Map<String, Object> params = Maps.newHashMap();
                                        params.put("key", cacheKey);
                                        params.put("content", result.getResponseBody());
                                        params.put("expireTime", api.getCachetime());
                                        ApplicationComponents.getEventManager().trigger("apiCache", this, params);
                                        return result;
                                    })
                                    .orElse(routed);
                    });
        } else {
            routeResult = runRoute();
        }

        // Also covers failures returned by runRoute, so their message lands in the context just as
        // error() would record it.
        if (!routeResult.isSuccess()) {
            ctx.set("ROUTE_RETURN_MESSAGE", routeResult.getMessage());
        }

        return routeResult;
    }

    /**
     * 初始化路由并根据参数模式对参数的处理
     *
     * @param apiRoute a {@link ApiRoute} object instance.
     * @return a {@link RouteRequest} object instance.
     */
    RouteRequest initRoute(ApiRoute apiRoute) {
        // 1. 参数绑定
        List<ParameterDTO> routeParameters = apiRoute.getRouteParams();
        // Merges query, then headers, then path, so on a duplicate name the later value wins:
        // query id=1 and path id=2 give id=2. This one map is shared by all three transformParams
        // calls, and each call removes the reference names it takes. A value consumed for PATH is
        // therefore gone for HEAD and QUERY.
        Map<String, String> requestParams = Maps.newLinkedHashMap(queryParams);
        requestParams.putAll(headers);
        requestParams.putAll(pathParams);

        // 1.1 路径参数
        RouteRequest routeRequest = RouteRequest.builder()
                .pathParams(transformParams(routeParameters, requestParams, ParamPosition.PATH))
                .headers(headers)
                .queryParams(queryParams)
                .build();

        // Headers must be reset before the HttpRequest below is built, since that request copies
        // routeRequest.getHeaders().
        if (!ParamMode.PASSTHROUGH.equals(api.getParamMode())) {
            // 2. 重置配置参数
            routeRequest.setHeaders(transformParams(routeParameters, requestParams, ParamPosition.HEAD));
            // 2.1 query 参数
            routeRequest.setQueryParams(transformParams(routeParameters, requestParams, ParamPosition.QUERY));
        }

        //3. 构造请求
        routeRequest.setHttpRequest(HttpRequest.build()
                .headers(routeRequest.getHeaders())
                .method(apiRoute.getHttpMethod())
                .timeout(api.getTimeout()));
        // 多路由地址附加处理
        return additionRequest(apiRoute.getUrl(), routeRequest);
    }

    /**
     * 参数每个路由子项的转换处理
     *
     * @param routeParameters 子项路由
     * @param requestParams   原始所有参数
     * @param position        参数位置
     * @return 转换后的参数
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> transformParams(List<ParameterDTO> routeParameters,
                                                Map<String, String> requestParams,
                                                ParamPosition position) {
        // Each position gets its own map built from the incoming parameters of that position. For
        // each parameter at this position, the reference name is removed from requestParams. Its
        // value is put under the parameter name only if non-empty. Incoming parameters of this
        // position whose names were not taken by a mapping are kept. For example, reference
        // "uid"="7" with name "userId" leaves "userId"="7" and no "uid". A null or empty list keeps
        // the incoming parameters of this position.
        Map<String, String> source = ParamPosition.PATH.equals(position) ? pathParams
                : ParamPosition.HEAD.equals(position) ? headers : queryParams;
        // Mapped parameters come first in mapping order, followed by leftover incoming ones in the
        // source map's order.
        Map<String, String> positionParams = Maps.newLinkedHashMap();
        // Stream.of wraps the whole list as one element, so a null or empty list is dropped before
        // flatMap touches it.
        Stream.of(routeParameters)
                .filter(routeParams -> !CollectionUtils.isEmpty(routeParams))
                .flatMap(Collection::stream)
                .filter(param -> param.getPosition().equals(position))
                .forEach(param ->
                        Optional.of(param)
                                .map(ParameterDTO::getReferenceName)
                                .map(requestParams::remove)
                                .filter(StringUtils::hasLength)
                                .ifPresent(paramValue -> positionParams.put(param.getName(), paramValue)));
        source.forEach((name, value) -> {
            if (requestParams.containsKey(name)) {
                // putIfAbsent lets a mapped value beat an incoming one of the same name: mapped
                // userId=7 stays even if incoming userId=9 is left.
                positionParams.putIfAbsent(name, value);
            }
        });
        return positionParams;
    }

    /**
     * 多路由地址附加处理
     *
     * @param url          URL 地址
     * @param routeRequest a {@link RouteRequest} object instance.
     * @return a {@link RouteRequest} object instance.
     */
    private RouteRequest additionRequest(String url, RouteRequest routeRequest) {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Clears the context's route host, because the target URL is resolved here instead.
        ctx.setRouteHost(null);

        // 路径环境变量处理 ${env}
        if (HttpKit.isEnvVariable(url)) {
            // ${env} placeholders are filled from the Api's own params before {var} placeholders
            // are filled.
            url = HttpKit.parshPathEnv(url, api.getParams());
        }

        // 路径变量处理 {var}
        Map<String, String> pathParams = routeRequest.getPathParams();
        // {var} placeholders stay as they are when no path parameters remain after mapping.
        if (HttpKit.isPathVariable(url) && !CollectionUtils.isEmpty(pathParams)) {
            url = HttpKit.parsePath(url, pathParams);
        }

        // 使用本机注册微服务
        if (url.startsWith("service://")) {
            int prefixLen = "service://".length();
            int tagLen = url.indexOf("/", prefixLen);
            String serviceName = tagLen != -1 ? url.substring(prefixLen, tagLen) : url.substring(prefixLen);
            routeRequest.setServiceId(serviceName);

            // Picks one registered instance per call, and null means none is up.
            ServiceInstance instance = this.loadBalancer.choose(serviceName);
            if (instance == null)
                throw new RuntimeException("Route for '" + url + " occurrence error: no up servers available.");

            URI uri = URI.create(String.format("http://%s:%s", instance.getHost(), instance.getPort()));
            url = uri.toString() + url.substring(prefixLen + serviceName.length());
        }

        routeRequest.setRequestUrl(url);
        return routeRequest;
    }

    /**
     * 根据返回结果合并处理
     *
     * @param httpResults http 请求返回列表
     * @return 路由返回结果
     */
    RouteResult getRouteResult(List<HttpResult> httpResults) {
        if (httpResults == null) {
            return RouteResult.error("No result return.");
        }

        // A null entry fails the whole batch before any status code is read.
        if (httpResults.stream().anyMatch(Objects::isNull)) {
            return RouteResult.error("Some requests has no result return.");
        }

        // Any non-200 result, whichever findAny returns, becomes the error. Otherwise one result
        // is returned as is: the full HttpResult when it carries Content-Disposition (a file),
        // else its body. Several results are reduced to one merged JSON document. Because orElse
        // takes an already computed value, the merged JSON is built on every call that reaches
        // here, even for one result or an error.
        return httpResults.stream()
                .filter(httpResult -> httpResult.getCode() != HttpStatus.OK.value())
                .findAny()
                .map(RouteResult::error)
                .orElse(Optional.of(httpResults)
                        .filter(results -> results.size() == 1)
                        .map(results -> Optional.of(results.get(0))
                                // 文件处理
                                .filter(it -> it.getHeaders().containsKey("Content-Disposition"))
                                .map(RouteResult::wrap)
                                .orElse(RouteResult.wrap(results.get(0).getResponseBody())))
                        .orElse(RouteResult.wrap(JSON.build().reduce(httpResults.stream().map(HttpResult::getJsonNode).collect(Collectors.toList())))));
    }

    /**
     * 合并多个路由结果的输入流
     *
     * @param routeResults 路由返回结果列表
     * @return 路由返回结果
     */
    RouteResult getInputStream(List<RouteResult> routeResults) {
        // routeResults must not be null, since Optional.of rejects null. An empty list gives an
        // error result, while a single result passes its own stream through.
        return Optional.of(routeResults)
                .filter(CollectionUtils::isEmpty)
                .map(results -> RouteResult.error("The request did not return the result"))
                .orElse(RouteResult.wrap(Optional.of(routeResults)
                        .filter(results -> results.size() == 1)
                        .map(results -> results.iterator().next().getInputStream())
                        .orElseGet(() -> {
                            Vector<InputStream> vector = new Vector<>();
                            routeResults.forEach(routeResult -> vector.addElement(routeResult.getInputStream()));
                            // SequenceInputStream reads each stream to its end before the next, in
                            // list order.
                            return new SequenceInputStream(vector.elements());
                        })));
    }

    /**
     * 日志跟踪包装
     *
     * @param route    路由
     * @param logToken 日志跟踪码
     * @param foo      路由方法
     * @return 请求返回结果
     */
    HttpResult wrapLog(RouteRequest route, String logToken, Function<RouteRequest, HttpResult> foo) {
        // A null or blank token leaves the MDC untouched.
        Optional.ofNullable(logToken)
                .filter(StringUtils::hasText)
                .ifPresent(it -> MDC.put("LOG_TOKEN", it));

        try {
            // A null route throws from Optional.of. If foo returns null, get() throws
            // NoSuchElementException instead of returning null.
            return Optional.of(route).map(foo).get();
        } finally {
            // Runs even when foo throws, and it also removes a LOG_TOKEN that was set before this
            // call.
            MDC.remove("LOG_TOKEN");
        }
    }

    /**
     * Logs the message, records it for the request and wraps it as a failed RouteResult.
     */
    RouteResult error(String message) {
        log.warn(message);
        RequestContext.getCurrentContext().set("ROUTE_RETURN_MESSAGE", message);
        return RouteResult.error(message);
    }

    /**
     * Same logging and context recording as error(), but returns an HttpResult for code paths that
     * produce HttpResult values.
     */
    HttpResult futureError(String message) {
        log.warn(message);
        RequestContext.getCurrentContext().set("ROUTE_RETURN_MESSAGE", message);
        return HttpResult.error(message);
    }
}
