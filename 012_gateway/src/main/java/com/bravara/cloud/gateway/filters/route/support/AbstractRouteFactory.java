package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.core.http.client.HttpRequest;
import com.bravara.cloud.core.http.client.HttpResult;
import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.core.web.ApplicationComponents;
import com.bravara.cloud.domain.type.ParamMode;
import com.bravara.cloud.domain.type.ParamPosition;
import com.bravara.cloud.dto.gateway.ParameterDTO;
import com.bravara.cloud.gateway.filters.route.IRouteFactory;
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

import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 网关抽象路由父类
 */
@Slf4j
public abstract class AbstractRouteFactory implements IRouteFactory {
    /**
     * Taken from the current Zuul RequestContext at construction, which is thread-bound, so a
     * route must be built on the request's thread.
     */
    protected HttpServletRequest request;
    protected RequestHelper helper;
    protected Api api;
    /**
     * headers, pathParams and queryParams are left null by the constructors. Subclasses fill them
     * before route(), since validation and initRoute read them.
     */
    protected Map<String, String> headers;
    protected Map<String, String> pathParams;
    protected Map<String, String> queryParams;
    protected List<RouteRequest> routeRequests;
    /**
     * Suffix of the response cache field; getRouteResult prepends the stage from the context.
     */
    protected String cacheKey = null;
    private LoadBalancerClient loadBalancer;
    /**
     * Set only by the four-argument constructor and used only for cacheable APIs.
     */
    private RedisTemplate<String, String> redisTemplate;

    protected AbstractRouteFactory(Api api, RequestHelper helper, LoadBalancerClient loadBalancer) {
        this.request = RequestContext.getCurrentContext().getRequest();
        this.api = api;
        this.helper = helper;
        this.loadBalancer = loadBalancer;
    }

    protected AbstractRouteFactory(Api api, RequestHelper helper, LoadBalancerClient loadBalancer, RedisTemplate<String, String> redisTemplate) {
        this(api, helper, loadBalancer);
        this.redisTemplate = redisTemplate;
    }

    /**
     * Performs the actual forwarding; route() calls it unless a cached response is found.
     */
    protected abstract RouteResult runRoute();

    @Override
    public RouteResult route() {
        // Any exception from validation, routing or caching becomes an error result carrying its
        // message.
        try {
            if (!ParamMode.PASSTHROUGH.equals(this.api.getParamMode())) {
                Validate validate = Validate.builder().api(api)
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
        // Keys include the X-Ca-Stage context value, so stage test and key abc use the field
        // test:abc in the CACHE_ROUTE_RESPONSE hash.
        String cacheKey = ctx.get("X-Ca-Stage") + ":" + key;
        RouteResult routeResult;
        if (api.isCacheable() && StringUtils.hasText(cacheKey)) {
            BoundHashOperations<String, String, String> opts =
                    redisTemplate.boundHashOps("CACHE_ROUTE_RESPONSE");

            // On a hit, the cached body is returned and `runRoute` is not called. On a miss, a
            // successful result is handed to the "apiCache" event with its key, body and expire
            // time. A null or failed result is returned without caching.
            routeResult = Optional.of(opts)
                    .filter(opt -> opt.hasKey(cacheKey))
                    .map(opt -> {
                        log.debug("Get cache >>> key: {}", cacheKey);
                        return RouteResult.wrap(opt.get(cacheKey));
                    })
                    .orElseGet(() -> {
                        RouteResult routed = runRoute();
                        return Optional.ofNullable(routed)
                            .filter(RouteResult::isSuccess)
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
            // 请求路由
            routeResult = runRoute();
        }

        // Records the message again for failures that did not pass through error(), such as a
        // RouteResult.error returned by a subclass.
        if (!routeResult.isSuccess()) {
            ctx.set("ROUTE_RETURN_MESSAGE", routeResult.getMessage());
        }
        return routeResult;
    }

    /**
     * 初始化请求路由
     *
     * @param apiRoute 当前路由
     * @return {@link RouteRequest}
     */
    protected RouteRequest initRoute(ApiRoute apiRoute) {
        List<ParameterDTO> routeParameters = apiRoute.getRouteParams();
        // Request values are merged query first, then headers, then path. On a name clash the path
        // value therefore wins over the header, and the header over the query value. The
        // transforms below remove entries from this shared map, so a value mapped in the PATH pass
        // is not available to the HEAD or QUERY passes.
        Map<String, String> requestParams = Maps.newLinkedHashMap(queryParams);
        requestParams.putAll(headers);
        requestParams.putAll(pathParams);
        // Path parameters are mapped in every mode, so pass-through still fills URL variables.
        RouteRequest routeRequest = RouteRequest.builder()
                .pathParams(transformParams(routeParameters, requestParams, ParamPosition.PATH))
                .headers(headers)
                .queryParams(queryParams)
                .build();

        // 透传不处理headers和queryParams
        if (!ParamMode.PASSTHROUGH.equals(api.getParamMode())) {
            // http请求头参数转换
            routeRequest.setHeaders(transformParams(routeParameters, requestParams, ParamPosition.HEAD));
            // http查询参数转换
            routeRequest.setQueryParams(transformParams(routeParameters, requestParams, ParamPosition.QUERY));
        }

        // Http 请求
        routeRequest.setHttpRequest(HttpRequest.build()
                .headers(routeRequest.getHeaders())
                .method(apiRoute.getHttpMethod())
                .timeout(api.getTimeout()));

        // 对 URL 特殊处理
        return additionRequest(apiRoute.getUrl(), routeRequest);
    }

    /**
     * 请求参数转换
     */
    private Map<String, String> transformParams(List<ParameterDTO> routeParameters,
                                                Map<String, String> requestParams,
                                                ParamPosition position) {
        // Starts from a copy of the incoming map for the given position, so unmapped entries pass
        // through unchanged. Take a route parameter with reference name uid and name userId, and a
        // query value of 7: the entry uid is dropped and userId=7 is added. An empty or absent
        // value drops uid without adding anything, and a parameter without a reference name is
        // skipped.
        Map<String, String> transformed = Maps.newLinkedHashMap(ParamPosition.HEAD.equals(position) ? headers
                : ParamPosition.QUERY.equals(position) ? queryParams : pathParams);
        // 为空判断
        Stream.of(routeParameters).filter(routeParams -> !CollectionUtils.isEmpty(routeParams))
                .flatMap(Collection::stream)
                .filter(param -> param.getPosition().equals(position))
                .forEach(param -> Optional.of(param)
                        .map(ParameterDTO::getReferenceName)
                        .map(refName -> {
                            transformed.remove(refName);
                            return requestParams.remove(refName);
                        })
                        .filter(StringUtils::hasLength)
                        .ifPresent(paramValue -> {
                            // A route name that matches an existing key overwrites that value.
                            String s = transformed.put(param.getName(), paramValue);
                        }));
        return transformed;
    }

    /**
     * 对 URL 特殊处理，路径参数、环境参数、服务id
     */
    private RouteRequest additionRequest(String url, RouteRequest routeRequest) {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Clears any route host set on the Zuul context before the URL is resolved.
        ctx.setRouteHost(null);

        // 环境参数替换到 URL
        if (HttpKit.isEnvVariable(url)) {
            // Environment variables are filled from the API's params before path variables are
            // substituted.
            url = HttpKit.parshPathEnv(url, this.api.getParams());
        }

        // 路径参数替换到 URL
        Map<String, String> pathParams = routeRequest.getPathParams();
        // URI含有变量且参数map不为空
        if (HttpKit.isPathVariable(url) && !CollectionUtils.isEmpty(pathParams)) {
            url = HttpKit.parsePath(url, pathParams);
        }

        if (url.startsWith("service://")) {
            // 取服务名开始位置
            int prefixLen = "service://".length();
            // 取服务名结束位置
            int tagLen = url.indexOf("/", prefixLen);
            // 获取服务名
            String serviceId = tagLen != -1 ? url.substring(prefixLen, tagLen) : url.substring(prefixLen);
            routeRequest.setServiceId(serviceId);

            // 负载均衡选择服务实例获取ip、port
            ServiceInstance instance = this.loadBalancer.choose(serviceId);
            if (instance == null) {
                // No available instance aborts the route, and route() turns the exception into an
                // error result.
                throw new RuntimeException("Route for '" + url + " occurrence error: no up servers available.");
            }
            URI uri = URI.create(String.format("http://%s:%s", instance.getHost(), instance.getPort()));
            // 重新拼接路由 url
            url = uri.toString() + url.substring(prefixLen + serviceId.length());
        }

        routeRequest.setRequestUrl(url);
        return routeRequest;
    }

    /**
     * 请求结果转换，多个结果合并为一个，合并规则： <br>
     * 1、有失败一律算失败 <br>
     * 2、单个结果为文件类型时返回文件 <br>
     * 3、多个结果聚合返回
     *
     * @param httpResults 多个结果
     * @return 转换结果
     */
    protected RouteResult getRouteResult(List<HttpResult> httpResults) {
        // Every result must be non-null, and any non-200 result found is wrapped as the error for
        // the whole call. A single result with a Content-Disposition header is wrapped whole;
        // otherwise only its body is wrapped. Several results are merged by a JSON reduce over
        // their JSON nodes.
        if (httpResults == null) {
            return RouteResult.error("No result return.");
        } else if (httpResults.stream().anyMatch(Objects::isNull)) {
            return RouteResult.error("Some requests has no result return.");
        } else {
            return httpResults.stream()
                    .filter(httpResult -> httpResult.getCode() != HttpStatus.OK.value())
                    .findAny().map(RouteResult::error)
                    .orElse(Optional.of(httpResults).filter(results -> results.size() == 1)
                            .map(results -> Optional.of(results.get(0))
                                    .filter(it -> it.getHeaders().containsKey("Content-Disposition"))
                                    .map(RouteResult::wrap)
                                    .orElse(RouteResult.wrap((results.get(0)).getResponseBody()))
                            )
                            .orElse(RouteResult.wrap(JSON.build().reduce(
                                    httpResults.stream().map(HttpResult::getJsonNode)
                                            .collect(Collectors.toList()))
                            )));
        }
    }

    /**
     * 多个请求结果转成 inputStream <br>
     * 1、一个请求直接返回结果 <br>
     * 2、多个结果连接 <br>
     * 3、无结果，无输入流报错
     *
     * @param routeResults 多个结果
     * @return 转换结果
     */
    protected RouteResult getInputStream(List<RouteResult> routeResults) {
        // An empty list yields an error. One result passes its stream through, and several are
        // read one after another in list order through a SequenceInputStream over a Vector
        // enumeration.
        return Optional.of(routeResults)
                .filter(CollectionUtils::isEmpty)
                .map(results -> RouteResult.error("The request did not return the result"))
                .orElse(RouteResult.wrap(Optional.of(routeResults).filter(results -> results.size() == 1)
                        .map(results -> results.iterator().next().getInputStream())
                        .orElseGet(() -> {
                            Vector<InputStream> vector = new Vector<>();
                            routeResults.forEach(routeResult -> vector.addElement(routeResult.getInputStream()));
                            return new SequenceInputStream(vector.elements());
                        })));
    }

    /**
     * Http请求日志追踪
     */
    protected HttpResult wrapLog(RouteRequest route, String logToken, Function<RouteRequest, HttpResult> foo) {
        // The token goes into the MDC only when non-blank and is removed in finally. Log lines
        // written during the call carry it, and later work on the same thread does not. A null
        // return from foo makes get() throw NoSuchElementException.
        Optional.ofNullable(logToken).filter(StringUtils::hasText).ifPresent(it -> MDC.put("LOG_TOKEN", it));
        try {
            return Optional.of(route).map(foo).get();
        } finally {
            MDC.remove("LOG_TOKEN");
        }
    }

    /**
     * 返回错误
     */
    protected RouteResult error(String message) {
        // Logs the message, stores it under ROUTE_RETURN_MESSAGE in the Zuul context and returns a
        // failed RouteResult.
        log.warn(message);
        RequestContext context = RequestContext.getCurrentContext();
        context.set("ROUTE_RETURN_MESSAGE", message);
        return RouteResult.error(message);
    }

    /**
     * 返回错误
     */
    protected HttpResult futureError(String message) {
        // Same as error, but produces an HttpResult, for use where a request result rather than a
        // route result is expected.
        log.warn(message);
        RequestContext context = RequestContext.getCurrentContext();
        context.set("ROUTE_RETURN_MESSAGE", message);
        return HttpResult.error(message);
    }
}
