/*
 * Turns an incoming gateway request into a ClientRequest for a backend route, and checks request
 * values against their parameter definitions. buildRouteRequest gathers header, query and path
 * values, then renames them to route names through translate when the API uses map mode. It
 * finally resolves the route URL with getRealPath. It relies on earlier filters having put the URI
 * template variables, and optionally the raw body bytes, into the RequestContext. validate runs
 * the required check first and the regex check only after that.
 */
package com.bravara.cloud.gateway.filters.support;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseApiRoute;
import com.bravara.cloud.domain.enums.ParamMode;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.KeyValue;
import com.bravara.cloud.kit.http.ClientRequest;
import com.netflix.zuul.context.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

public class ParameterUtils {
    private static final Logger log = LoggerFactory.getLogger(ParameterUtils.class);

    /**
     * 构建请求参数
     */
    @SuppressWarnings("unchecked")
    public static ClientRequest buildRouteRequest(RequestContext ctx, RequestHelper helper, BaseApi api, BaseApiRoute apiRoute) {
        HttpServletRequest request = ctx.getRequest();

        // get header params
        Map<String, String> headerParams = helper.buildZuulRequestHeaders(request).toSingleValueMap();

        // get query params
        Map<String, String> queryParams = helper.buildRequestQueryParams(request);

        // get path params
        Map<String, String> pathParams = (Map<String, String>) ctx.get(GwFilterConstants.URI_TEMPLATE_VARIABLES);

        // auto param transformation
        if (ParamMode.MAP.equals(api.getParamMode())) {
            List<ParameterDTO> requestParams = api.getRequestParams();
            List<ParameterDTO> routeParams = apiRoute.getRouteParams();
            Map<String, String> allParams = new HashMap<>();
            // On a duplicate name, later maps win: a path value id=1 and a query value id=2 leave
            // id=2. In map mode the context must hold the template variables map, or putAll fails.
            allParams.putAll(pathParams);
            allParams.putAll(headerParams);
            allParams.putAll(queryParams);
            // The translated names are added beside the originals rather than replacing them.
            // pathParams is the context's own map, so later readers of the context also see the
            // added entries.
            pathParams.putAll(translate(allParams, requestParams, routeParams, ParamPosition.PATH));
            headerParams.putAll(translate(allParams, requestParams, routeParams, ParamPosition.HEADER));
            queryParams.putAll(translate(allParams, requestParams, routeParams, ParamPosition.QUERY));
        }

        HttpMethod method = apiRoute.getHttpMethod();
        ClientRequest routeRequest = new ClientRequest()
                .method(method)
                .paths(pathParams)
                .headers(headerParams)
                .queries(queryParams)
                .key(apiRoute.getResponseKey());
        // 是否传递原始报文
        if (api.isBody() && ctx.containsKey(GwFilterConstants.REQUEST_ENTITY_BYTES_KEY)) {
            // The raw body is forwarded only when the API allows a body and an earlier filter
            // stored the bytes.
            routeRequest.body((byte[]) ctx.get(GwFilterConstants.REQUEST_ENTITY_BYTES_KEY));
        }
        // The path is resolved after translation, so mapped path names can fill the route URL
        // template.
        return routeRequest.path(getRealPath(apiRoute.getUrl(), pathParams, api.getParams()));
    }

    /**
     * 验证参数必填 + 正则表达式
     */
    public static String validate(Map<String, String> requestParams, List<ParameterDTO> definedParams, ParamPosition... positions) {
        // Only non-system, required parameters at the given positions are checked. A name that is
        // absent or empty fails, and each failure becomes one message, all joined with ", ".
        String errMsg = definedParams.stream().filter(param -> Arrays.asList(positions).contains(param.getPosition()))
                .filter(param -> !param.isSystem()).filter(ParameterDTO::isRequired)
                .map(ParameterDTO::getName).filter(param -> !requestParams.containsKey(param) || StringUtils.isEmpty(requestParams.get(param)))
                .map(param -> String.format("参数 %s 验证失败：必填", param))
                .collect(Collectors.joining(", "));
        // Regex errors are reported only when every required value is present, so one call returns
        // one kind of error.
        if (StringUtils.isEmpty(errMsg)) {
            errMsg = validRegExp(requestParams, definedParams, positions);
        }
        return errMsg;
    }

    /**
     * 验证参数正则表达式
     */
    private static String validRegExp(Map<String, String> requestParams, List<ParameterDTO> definedParams, ParamPosition... positions) {
        List<String> errors = new ArrayList<>();
        // A missing value yields an empty Optional and is skipped. Pattern.matches must match the
        // whole value, so a rule \d+ fails on "12a".
        definedParams.stream().filter(param -> Arrays.asList(positions).contains(param.getPosition()))
                .filter(param -> !param.isSystem()).filter(param -> StringUtils.hasText(param.getRegexRule()))
                .forEach(param -> Optional.of(param).map(ParameterDTO::getName).map(requestParams::get)
                        .map(val -> !Pattern.matches(param.getRegexRule(), val) ?
                                String.format("参数 %s 验证失败：%s 不匹配", param.getName(), param.getRegexRule()) : null)
                        .ifPresent(errors::add));
        return String.join(", ", errors);
    }

    /**
     * 请求的参数（名称）转换为路由参数（名称）
     */
    public static Map<String, String> translate(Map<String, String> allParams, List<ParameterDTO> definedParams, List<ParameterDTO> routeParams, ParamPosition position) {
        // Works on a copy, so the caller's combined map is not changed.
        Map<String, String> result = new HashMap<>(allParams);

        // 应用 -> 路由 系统参数默认传值
        Optional.ofNullable(BaseApiRoute.systemParameters(definedParams, routeParams, position))
                .filter(MapUtils::isNotEmpty).ifPresent(result::putAll);

        // 应用 -> 路由 参数映射
        Stream.of(routeParams).filter(CollectionUtils::isNotEmpty).flatMap(Collection::stream)
                .filter(param -> param.getPosition().equals(position))
                .forEach(param -> Optional.of(param).map(ParameterDTO::getReferenceName).map(result::remove)
                        .filter(StringUtils::hasText).map(paramValue -> result.put(param.getName(), paramValue)));

        // 过滤无映射关系参数
        result.keySet().removeIf(key -> routeParams.stream().noneMatch(param -> position.equals(param.getPosition()) && key.equals(param.getName())));

        // 参数位于 header 或 query 则过滤引用参数
        result.keySet().removeIf(key -> routeParams.stream().filter(param -> !ParamPosition.PATH.equals(position)).filter(param -> !param.isSystem())
                .anyMatch(param -> position.equals(param.getPosition()) && key.equals(param.getReferenceName()) && key.equals(param.getName())));

        if (MapUtils.isNotEmpty(result)) {
            log.debug("{} parameter mapping: {}", position, result);
        }
        return result;
    }

    /**
     * get real path
     */
    public static String getRealPath(String url, Map<String, String> pathParams, List<KeyValue> envParams) {
        // A '#' marks environment placeholders; these are filled first, so the template check
        // below sees the substituted URL.
        if (url.contains("#")) {
            url = HttpKit.combineEnvTemplate(url, envParams);
        }
        if (HttpKit.isUriTemplate(url)) {
            url = HttpKit.combineUriTemplate(url, pathParams);
        }
        return url;
    }
}
