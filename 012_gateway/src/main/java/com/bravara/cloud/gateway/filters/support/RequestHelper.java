/*
 * Turns the incoming servlet request into the header and query maps used to forward it, and writes
 * the gateway's answer back through Zuul's RequestContext. Header building starts from the Zuul
 * parent's request headers and forces Accept and X-Forwarded-For, and buildRouteHeaders narrows
 * that to one lowercase value per name. Responses go out by handing a status, body stream and
 * headers to the parent's setResponse or, for errors, by writing straight to the servlet response.
 * Both private helpers turn off Zuul's own forwarding.
 */
package com.bravara.cloud.gateway.filters.support;

import com.bravara.cloud.core.http.client.HttpResult;
import com.bravara.cloud.gateway.filters.route.support.RouteResult;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.StringKit;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.netflix.zuul.context.RequestContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Consts;
import org.springframework.cloud.netflix.zuul.filters.ProxyRequestHelper;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * <p>Description: 网关请求消息 处理 </p>
 */
public class RequestHelper extends ProxyRequestHelper {
    public MultiValueMap<String, String> buildRequestHeaders(HttpServletRequest request) {
        MultiValueMap<String, String> headers = super.buildZuulRequestHeaders(request);
        headers.put("Accept", Lists.newArrayList("*/*"));
        headers.put("X-Forwarded-For", Lists.newArrayList(HttpKit.getIpAddr(request)));
        return headers;
    }

    public Map<String, String> buildRouteHeaders(HttpServletRequest request, String sensitiveHeaders) {
        /* 构建全部header */
        MultiValueMap<String, String> originHeaders = buildRequestHeaders(request);

        Map<String, String> headers = new HashMap<>();
        // toSingleValueMap keeps the first value of each header, and keys are lowercased so the
        // removal below matches regardless of case: "HOST" and "host" both go.
        Optional.ofNullable(originHeaders)
                .map(MultiValueMap::toSingleValueMap)
                .filter(it -> !it.isEmpty())
                .ifPresent(m -> m.forEach((k, v) -> headers.put(k.toLowerCase(), v)));
        Set<String> ignoreHeaders = StringUtils.hasLength(sensitiveHeaders) ?
                Sets.newHashSet(StringKit.split(sensitiveHeaders)) : Sets.newHashSet();
        // Host and Accept-Encoding are dropped on every call, whatever sensitiveHeaders contains.
        ignoreHeaders.addAll(Stream.of("Host", "Accept-Encoding").collect(Collectors.toSet()));
        Optional.of(ignoreHeaders).filter(it -> !it.isEmpty())
                .ifPresent(it -> it.stream().map(String::toLowerCase).forEach(headers::remove));
        return headers;
    }

    public Map<String, String> buildRequestQueryParams(HttpServletRequest request) {
        Map<String, String> query = Maps.newHashMap(super.buildZuulRequestQueryParams(request).toSingleValueMap());

        Map<String, String[]> parameterMap = request.getParameterMap();
        // Servlet parameters are written over the Zuul query map. For a repeated key such as
        // a=1&a=2, the loop puts each value in turn, so 2 is kept.
        parameterMap.keySet().forEach(key -> Stream.of(parameterMap.get(key)).forEach(value -> query.put(key, value)));
        return query;
    }

    public void setResponse(HttpResult httpResult) throws IOException {
        MultiValueMap<String, String> headers = buildRequestHeaders(RequestContext.getCurrentContext().getRequest());
        // Headers start from the current incoming request's headers, and only the first
        // Content-Type value of the result is added.
        headers.add("Content-Type", httpResult.getHeaders().get("Content-Type").get(0));
        setResponse(httpResult.getCode(), httpResult.getResponseBody());
        // The body travels in the context set just above, so no stream is passed here.
        super.setResponse(httpResult.getCode(), null, headers);
    }

    public void setResponse(RouteResult routeResult, String dataType, MultiValueMap<String, String> headers) throws IOException {
        if (routeResult == null) return;

        // Result headers replace same-named entries in the caller's map. The Content-Type below is
        // appended with add, so a copied one stays alongside it.
        Optional.of(routeResult)
                .map(RouteResult::getHeaders)
                .filter(it -> !it.isEmpty())
                .ifPresent(headers::putAll);

        // Taken before the XML rewrite, so it reflects whether the original body had text.
        boolean hasResponseBody = StringUtils.hasText(routeResult.getResponseBody());
        if (dataType != null) {
            switch (dataType) {
                case "JSON":
                    headers.add("Content-Type", "application/json;charset=UTF-8");
                    break;
                case "TEXT":
                    headers.add("Content-Type", "text/plain");
                    break;
                case "BINARY":
                    if (hasResponseBody) {
                        headers.add("Content-Type", "text/plain");
                    } else {
                        headers.add("Content-Type", "application/octet-stream");
                    }
                    break;
                case "XML":
                    headers.add("Content-Type", "text/xml");
                    // Called with plain "XML", which has no underscore, so only the JSON-to-XML
                    // body conversion happens and no declaration is prefixed.
                    routeResult.toXml(dataType);
                    break;
                case "HTML":
                    headers.add("Content-Type", "text/html");
                    break;
                case "PASSTHROUGH":
                    if (!headers.containsKey("Content-Type")) {
                        headers.add("Content-Type", "text/plain");
                    }
                    break;
                default:
                    headers.add("Content-Type", "text/plain");
                    // An unrecognised dataType swaps in an error result, whose status and stream
                    // are what get sent below.
                    routeResult = RouteResult.error(RouteResult.methodNotAllowed());
                    break;
            }
            if (hasResponseBody) {
                setResponse(routeResult.getCode(), routeResult.getResponseBody());
            }
        } else {
            headers.add("Content-Type", "text/html");
        }
        // getInputStream serves the buffered body when it has text, so a rewritten XML or error
        // body is streamed; otherwise the upstream stream passes through.
        super.setResponse(routeResult.getCode(), routeResult.getInputStream(), headers);
    }

    private void setResponse(int status, String responseBody) {
        RequestContext ctx = RequestContext.getCurrentContext();
        ctx.setSendZuulResponse(false);
        ctx.setResponseStatusCode(status);
        ctx.setResponseBody(responseBody);
    }

    private void writeResponse(int status, String responseBody, String contentType) throws IOException {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Unlike setResponse, this writes and closes the servlet writer itself, committing the
        // response at once.
        ctx.setSendZuulResponse(false);
        ctx.setResponseStatusCode(status);
        HttpServletResponse response = ctx.getResponse();
        if (response.getCharacterEncoding() == null) {
            response.setCharacterEncoding(Consts.UTF_8.name());
        }
        response.setContentType(contentType);
        response.getWriter().write(responseBody);
        response.getWriter().close();
    }

    public void setErrorResponse(Throwable t) {
        try {
            RequestContext.getCurrentContext().set(GwFilterConstants.ROUTE_RETURN_MESSAGE_KEY, t.getMessage());
            writeResponse(HttpStatus.INTERNAL_SERVER_ERROR.value(), HttpResult.error(t.getMessage()).getResponseBody(),
                    MediaType.APPLICATION_JSON_VALUE + ";charset=" + Consts.UTF_8.name());
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so callers need not declare it.
            ReflectionUtils.rethrowRuntimeException(e);
        }
    }
}
