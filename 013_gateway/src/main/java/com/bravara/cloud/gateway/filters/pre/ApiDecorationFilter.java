/*
 * Prepares routing for a request that matches a configured API. It resolves the stage, looks up
 * the API by path, method and stage, and stores the API under "apiKey" with a start time, which
 * the flow-limit and logger filters rely on. For a match it tags the trace, marks headers to drop,
 * and collects path variables. It also captures a body if the API has one, validates and maps
 * parameters, and picks a route: a local service path, a direct HTTP host, a forward, or the API
 * sn as the route key. Last, it adds a digest signature header built from the final headers,
 * queries and form fields.
 */
package com.bravara.cloud.gateway.filters.pre;

import brave.Tracing;

import com.bravara.cloud.constants.Constants;
import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.core.http.util.SignUtils;
import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.gateway.filters.ApiLocator;
import com.bravara.cloud.gateway.filters.support.GwFilterConstants;
import com.bravara.cloud.gateway.filters.support.ParameterUtils;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.HttpKit;
import com.google.common.collect.Lists;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.discovery.ServiceRouteMapper;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * 请求前-API详情装饰
 */
public class ApiDecorationFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(ApiDecorationFilter.class);
    private static final String FORM_PARAMETERS_KEY = "formParameters";
    /**
     * Finds the API definition for a path, method and stage; a null result means no API matched.
     */
    private ApiLocator apiLocator;
    /**
     * By default this helper returns the path without the context path, and URL-decoded.
     */
    private UrlPathHelper urlPathHelper = new UrlPathHelper();
    private ZuulProperties properties;
    /**
     * Shared helper used to collect headers to drop, read request headers and query parameters,
     * rebuild the request around a captured body, and record error responses.
     */
    private RequestHelper helper;
    private ServiceRouteMapper routeMapper;

    public ApiDecorationFilter(ApiLocator apiLocator,
                               ZuulProperties properties,
                               RequestHelper helper,
                               ServiceRouteMapper routeMapper) {
        this.apiLocator = apiLocator;
        this.properties = properties;
        this.helper = helper;
        this.routeMapper = routeMapper;
    }

    @Override
    public int filterOrder() {
        return GwFilterConstants.API_PRE_DECORATION_FILTER_ORDER;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // The filter is skipped once a forward target or service id is already set, because
        // routing has then already been decided.
        return !ctx.containsKey("forward.to")
                && !ctx.containsKey("serviceId");
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        // The stage must be stored first, because the API lookup below reads it back from the
        // context.
        addApiStageContext(ctx);
        String requestURI = urlPathHelper.getPathWithinApplication(request);
        String httpMethod = request.getMethod();
        // When this returns null, the filter leaves the context untouched. Later filters that
        // check "apiKey" then skip the request.
        BaseApi api = apiLocator.getMatchingApi(requestURI, httpMethod, (String) ctx.get(SdkConstants.X_CA_STAGE_HEADER));
        if (Objects.nonNull(api)) {
            log.debug("Api decoration filter >>> {} >>> {}", httpMethod, requestURI);
            // 当前服务跟踪，添加API详情信息记录
            Tracing.currentTracer().currentSpan()
                    .tag("apiId", api.getSn())
                    .tag("stage", api.getStage().name())
                    .tag("method", Objects.nonNull(api.getHttpMethod()) ? api.getHttpMethod().name() : "ANY")
                    .tag("path", api.getPath());
            // FlowLimitFilter and LoggerFilter run only when this key is present.
            ctx.set("apiKey", api);
            // Start time for the elapsed-time log written by the post filter.
            ctx.set(Constants.ELAPSED_TIME_BEGIN, System.currentTimeMillis());
            // The backend receives the API's sn in the key header.
            ctx.addZuulRequestHeader(SdkConstants.X_CA_KEY_HEADER, api.getSn());
            // 设置要删除的敏感请求头
            if (StringUtils.hasText(api.getSensitiveHeaders())) {
                // The list is split on commas without trimming, so "A, B" yields " B" with a
                // leading space.
                helper.addIgnoredHeaders(api.getSensitiveHeaders().split(","));
            }
            // 需要删除的请求头
            helper.addIgnoredHeaders("Access-Control-Allow-Credentials", "Access-Control-Allow-Origin", "Vary");

            // URI路径变量处理
            Map<String, String> pathParams = new HashMap<>();
            if (HttpKit.isUriTemplate(api.getPath())) {
                // The raw URI minus the context path, so values stay encoded as the client sent them.
                pathParams = HttpKit.extractUriTemplate(api.getPath(), request.getRequestURI().substring(request.getContextPath().length()));
            }
            // The map is always stored, even when empty, because route resolution and
            // setParameterMapping both read it back from the context.
            ctx.set("uriTemplateVariables", pathParams);

            // body请求体解析
            if (api.isBody()) {
                // The body is captured before headers and queries are read. The request is swapped
                // for a rebuilt one, because the original input stream can only be read once.
                addRequestBody(ctx);
            }

            // 组合查询请求参数
            Map<String, String> headers = this.helper.getRequestHeaders(request).toSingleValueMap();
            Map<String, String> queries = this.helper.buildRequestQueryParams(request);
            List<ParameterDTO> definedParams = api.getRequestParams();

            // 校验参数必填
            if (ParamMode.MAP.equals(api.getParamMode()) && !api.isBody()) {
                // A failed check records the error response, but routing and signing below still
                // run.
                // Each defined parameter is looked for where it says: path, header or query.
                Map<String, String> requestParams = new HashMap<>(pathParams);
                // In this merged map, later puts win on a duplicate name: a query value beats a
                // header, and a header beats a path variable.
                requestParams.putAll(headers);
                requestParams.putAll(queries);
                // Validation only applies to MAP-mode APIs without a body.
                parameterValidate(ctx, requestParams, definedParams);
            }

            // A mock API, or one with zero or several routes, takes the else branch. That branch
            // routes by API sn instead of a URL.
            if (!api.isMock() && api.getBaseApiRoutes().size() == 1) { // 单地址路由
                BaseApiRoute route = api.getBaseApiRoutes().get(0);
                // 消息头/查询参数-映射转换
                if (ParamMode.MAP.equals(api.getParamMode())) {
                    // Parameters are mapped before the location is resolved, so any remapped path
                    // variables are used to fill the route URL.
                    setParameterMapping(ctx, headers, queries, definedParams, route.getRouteParams());
                }
                String location = route.getUrl();
                location = ParameterUtils.getRealPath(location, (Map) ctx.get("uriTemplateVariables"), api.getParams());

                if (location.startsWith("service://")) { // 同步服务路由
                    // 获取服务名称
                    String serviceId = LoadBalancer.getServiceId(location);
                    // 映射路由地址
                    String serviceIdKey = routeMapper.apply(serviceId);
                    // 重新设置地址
                    location = location.replaceAll("service://" + serviceId, "/" + serviceIdKey);
                    // 设置本地请求地址
                    request.setAttribute(RequestDispatcher.INCLUDE_REQUEST_URI, location);
                } else if (location.startsWith("http:") || location.startsWith("https:")) {
                    // 直接转给后端HTTP服务
                    addAsyncRouteContext(ctx, location);
                } else if (location.startsWith("forward://")) {
                    // Forward转发
                    addForwardContext(ctx, location.replaceAll("forward://", ""));
                    // Forwarded requests return here, so they are never signed.
                    return null;
                }
            } else { // 多地址路由
                // For several routes, or for a mock, the API sn itself becomes the service id,
                // marked with the custom route flag.
                addAsyncRouteContext(ctx, api.getSn());
            }
            // 签名
            addSign(ctx, httpMethod, requestURI, headers, queries);
        }
        return null;
    }

    /**
     * 阶段处理
     *
     * @param ctx
     */
    private void addApiStageContext(RequestContext ctx) {
        HttpServletRequest request = ctx.getRequest();
        // A query parameter whose name matches the stage header ignoring case wins over the
        // header, and only its first value is used.
        String stage = request.getParameterMap().entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(SdkConstants.X_CA_STAGE_HEADER))
                .map(entry -> entry.getValue()[0]).findFirst()
                .orElseGet(() -> request.getHeader(SdkConstants.X_CA_STAGE_HEADER));
        // If neither the parameter nor the header gives a stage, it defaults to RELEASE.
        if (StringUtils.isEmpty(stage)) {
            stage = Stage.RELEASE.name();
        }
        // The stage is upper-cased, so "test" becomes "TEST". The same value is used for the API
        // lookup, the flow-limit keys and the forwarded header.
        stage = stage.toUpperCase();
        ctx.set(SdkConstants.X_CA_STAGE_HEADER, stage);
        ctx.addZuulRequestHeader(SdkConstants.X_CA_STAGE_HEADER, stage);
    }

    /**
     * 检验参数
     *
     * @param ctx
     */
    private void parameterValidate(RequestContext ctx, Map<String, String> parameterMap, List<ParameterDTO> definedParams) {
        String error = ParameterUtils.validate(parameterMap, definedParams, ParamPosition.values());
        if (StringUtils.hasText(error)) {
            // A failed check is recorded as an error response with HTTP status OK carrying the
            // error text. It does not stop the rest of run.
            helper.setResponseException(ctx, new ClientException(HttpStatus.OK.value()), HttpStatus.OK, error);
        }
    }

    /**
     * 参数拓展类型处理
     *
     * @param ctx
     */
    private void addRequestBody(RequestContext ctx) {
        HttpServletRequest request = ctx.getRequest();
        try {
            String payload = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            // An empty body is replaced by "{}", so the bytes stored below are never empty.
            payload = StringUtils.hasLength(payload) ? payload : "{}";
            log.debug(">>>>>> body payload: {}", payload);
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // setParameterMapping checks this key to tell that a body was captured, and then
            // leaves the query parameters alone.
            ctx.put("requestEntityBytes", bytes);
            // The payload is also parsed as query-style text into form fields for signing, keeping
            // only the first value of each name.
            ctx.setRequest(helper.buildRequest(request, bytes));
            // put body params in context
            ctx.set(FORM_PARAMETERS_KEY, HttpKit.getQueryParams(payload).entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get(0))));
        } catch (IOException e) {
            // The IOException is rethrown unchecked, wrapped with its cause.
            throw new IllegalStateException("Copy the contents of the given InputStream into a new request failed", e);
        }
    }

    /**
     * 设置参数映射
     *
     * @param ctx
     * @param headers
     * @param queries
     * @param definedParams
     * @param routeParams
     */
    private void setParameterMapping(RequestContext ctx, Map<String, String> headers, Map<String, String> queries,
                                     List<ParameterDTO> definedParams, List<ParameterDTO> routeParams) {
        Map<String, String> allParams = new HashMap<>();
        HttpServletRequest request = ctx.getRequest();
        Map<String, String> pathParams = (Map<String, String>) ctx.get("uriTemplateVariables");
        allParams.putAll(pathParams);
        allParams.putAll(queries);
        // Precedence here is the reverse of the validation map: headers beat queries, and queries
        // beat path variables.
        allParams.putAll(headers);

        // Each translation yields only the values mapped to that target position under the route's
        // parameter definitions.
        pathParams = ParameterUtils.translate(allParams, definedParams, routeParams, ParamPosition.PATH);
        headers = ParameterUtils.translate(allParams, definedParams, routeParams, ParamPosition.HEADER);
        Map<String, String> appendQueries = ParameterUtils.translate(allParams, definedParams, routeParams, ParamPosition.QUERY);
        // The original path variables are kept when the translation produces none.
        if (MapUtils.isNotEmpty(pathParams)) {
            ctx.set("uriTemplateVariables", pathParams);
        }
        // Only the local variable was reassigned. The caller's header map is unchanged, and these
        // mapped headers reach signing as Zuul request headers.
        headers.forEach(ctx::addZuulRequestHeader);
        // ctx内已有请求参数，或是post请求且包含form body表单/json body，认为queryParams已绑定，否则取出Request内的queryParams进一步组装
        if (!ctx.containsKey("requestEntityBytes") && !isModifyRequestBody(request)) {
            // This changes the caller's query map, so the appended queries are also signed later.
            queries.putAll(appendQueries);
            ctx.setRequestQueryParams(queries.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> Lists.newArrayList(entry.getValue()))));
        }
    }

    /**
     * 是否允许修改request body<br/>
     * POST请求&请求类型为表单，认为存在form body表单<br/>
     * 请求类型为json，为存在json body<br/>
     * 以上均为是
     *
     * @param request
     * @return
     */
    private boolean isModifyRequestBody(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Examples: a POST with "application/x-www-form-urlencoded; charset=UTF-8" gives true; a
        // GET with the same type gives false; any method with a type containing "application/json"
        // gives true. A missing content type gives false.
        return (HttpMethod.POST.name().equals(request.getMethod()) && StringUtils.hasLength(contentType) && contentType.contains(MediaType.APPLICATION_FORM_URLENCODED_VALUE)) // 表单
                || (StringUtils.hasLength(contentType) && contentType.contains(MediaType.APPLICATION_JSON_VALUE)); // json
    }

    /**
     * 本地转发
     *
     * @param ctx
     * @param path
     */
    private void addForwardContext(RequestContext ctx, String path) {
        ctx.set("forward.to", "/" + path);
        ctx.setRouteHost(null);
        ctx.setSendZuulResponse(false);
    }

    @SneakyThrows
    private void addHostRouteContext(RequestContext ctx, String fullUrl) {
        String hostname = HttpKit.getHostname(fullUrl);
        String requestUri = fullUrl.replaceAll(hostname, "");
        ctx.addZuulRequestHeader("X-Forwarded-Prefix", "/".concat(requestUri));
        ctx.setRouteHost(new URL(hostname));
        ctx.addOriginResponseHeader("X-Zuul-Service", hostname);
        ctx.put("requestURI", requestUri);
        ctx.set("serviceId", fullUrl);
    }

    /**
     * 异步路由
     *
     * @param ctx
     */
    private void addAsyncRouteContext(RequestContext ctx, String serviceIdKey) {
        // Setting a service id also makes this filter's own shouldFilter return false for the rest
        // of the request.
        ctx.set("customRouteKey", Boolean.TRUE);
        ctx.set("serviceId", serviceIdKey);
        if (this.properties.isAddProxyHeaders()) {
            addProxyHeaders(ctx);
        }
        if (this.properties.isAddHostHeader()) {
            ctx.addZuulRequestHeader(HttpHeaders.HOST, getHostHeader(ctx.getRequest()));
        }
    }

    private String getHostHeader(HttpServletRequest request) {
        int port = request.getServerPort();
        // The port is left out only for the default pairs: http on 80 or https on 443. For
        // example, https on 8443 gives "name:8443".
        return port == 80 && "http".equals(request.getScheme()) || port == 443 && "https".equals(request.getScheme()) ? request.getServerName() : request.getServerName() + ':' + port;
    }

    /**
     * 转发源请求头添加
     *
     * @param ctx
     */
    private void addProxyHeaders(RequestContext ctx) {
        HttpServletRequest request = ctx.getRequest();
        String host = getHostHeader(request);
        String port = String.valueOf(request.getServerPort());
        String proto = request.getScheme();
        // Our own host is appended to any host list already forwarded.
        if (StringUtils.hasLength(request.getHeader("X-Forwarded-Host"))) {
            host = request.getHeader("X-Forwarded-Host") + "," + host;
        }

        // With no forwarded port but a forwarded proto, the ports are derived from the protos. For
        // example, a proto of "https,http" with server port 8080 gives "443,80,8080".
        if (StringUtils.isEmpty(request.getHeader("X-Forwarded-Port"))) {
            if (StringUtils.hasLength(request.getHeader("X-Forwarded-Proto"))) {
                StringBuilder builder = new StringBuilder();
                for (String previous : StringUtils.commaDelimitedListToStringArray(request.getHeader("X-Forwarded-Proto"))) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append("https".equals(previous) ? 443 : 80);
                }
                builder.append(",").append(port);
                port = builder.toString();
            }
        } else {
            port = request.getHeader("X-Forwarded-Port") + "," + port;
        }

        if (StringUtils.hasLength(request.getHeader("X-Forwarded-Proto"))) {
            // The existing proto chain is kept and our scheme is appended, for example
            // "https,http".
            proto = request.getHeader("X-Forwarded-Proto") + "," + proto;
        }

        ctx.addZuulRequestHeader("X-Forwarded-Host", host);
        ctx.addZuulRequestHeader("X-Forwarded-Port", port);
        ctx.addZuulRequestHeader("X-Forwarded-Proto", proto);

        addProxyPrefix(ctx);

        String xforwardedfor = request.getHeader("X-Forwarded-For");
        String remoteAddr = request.getRemoteAddr();
        if (Objects.isNull(xforwardedfor)) {
            xforwardedfor = remoteAddr;
        } else if (!xforwardedfor.contains(remoteAddr)) {
            xforwardedfor += ", " + remoteAddr;
        }
        ctx.addZuulRequestHeader("X-Forwarded-For", xforwardedfor);
    }

    /**
     * 设置请求前缀，源请求上下文路由前缀（"/"）
     *
     * @param ctx
     */
    private void addProxyPrefix(RequestContext ctx) {
        HttpServletRequest request = ctx.getRequest();
        String forwardedPrefix = request.getHeader("X-Forwarded-Prefix");
        String contextPath = request.getContextPath();
        // A forwarded prefix wins over the context path. For a root context, whose path is empty,
        // and no forwarded prefix, no header is added.
        String prefix = StringUtils.hasLength(forwardedPrefix) ? forwardedPrefix
                : StringUtils.hasLength(contextPath) ? contextPath : null;

        if (Objects.nonNull(prefix)) {
            ctx.addZuulRequestHeader("X-Forwarded-Prefix", prefix);
        }
    }

    /**
     * 摘要签名
     *
     * @param requestURI
     * @param httpMethod
     * @param headers
     * @param queries
     */
    private void addSign(RequestContext ctx, String httpMethod, String requestURI, Map<String, String> headers, Map<String, String> queries) {
        // 取出当前上下文中的请求头，组装合并，不存在才添加
        ctx.getZuulRequestHeaders().entrySet().stream()
                .filter(entry -> !headers.containsKey(entry.getKey()))
                .forEach(entry -> headers.put(entry.getKey(), entry.getValue()));

        // The headers here include the Zuul request headers added so far, and the queries may
        // include ones appended by setParameterMapping. Form fields exist only when a body was
        // captured; otherwise an empty map is used.
        Map<String, String> formParams = Optional.ofNullable(ctx.get(FORM_PARAMETERS_KEY))
                .map(obj -> (Map<String, String>) obj)
                .orElse(new HashMap<>());
        // A null signing string adds no signature headers. Otherwise its MD5 hex is sent. The
        // signature-headers value, sent only when there is one, comes from the merged map, in which client headers win over Zuul
        // headers of the same name.
        Optional.ofNullable(SignUtils.sign(httpMethod, headers, requestURI, queries, formParams))
                .map(DigestUtils::md5Hex)
                .ifPresent(sign -> {
                    log.debug(">>>>>> sign: {}", sign);
                    ctx.addZuulRequestHeader(SdkConstants.X_CA_SIGNATURE, sign);
                    Optional.ofNullable(headers.get(SdkConstants.X_CA_SIGNATURE_HEADERS))
                            .ifPresent(names -> ctx.addZuulRequestHeader(SdkConstants.X_CA_SIGNATURE_HEADERS, names));
                });
    }
}
