/*
 * Extends Spring Cloud's ProxyRequestHelper with request-building and response-writing steps for
 * the gateway filters. On the request side it replays a stored body, copies headers and query
 * values, and picks the HTTP verb. On the response side, setResponse writes a ClientResponse into
 * the Zuul context. The exception methods tag the trace span and then throw a ZuulRuntimeException
 * that ends the filter run. setTracerSpan leaves an ApiLogDTO under RESPONSE_ERROR_KEY for later
 * filters, and it needs an active Brave tracer with a current span.
 */
package com.bravara.cloud.gateway.filters.support;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.trace.Span2DTO;
import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.StringKit;
import com.bravara.cloud.kit.http.ClientResponse;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;
import com.netflix.zuul.http.HttpServletRequestWrapper;
import com.netflix.zuul.http.ServletInputStreamWrapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.ProxyRequestHelper;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.util.ZuulRuntimeException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;

public class RequestHelper extends ProxyRequestHelper {
    private static final Logger log = LoggerFactory.getLogger(RequestHelper.class);

    public RequestHelper(ZuulProperties zuulProperties) {
        super(zuulProperties);
    }

    /**
     * Enables custom request body bytes
     */
    public HttpServletRequestWrapper buildRequest(final HttpServletRequest request, final byte[] bytes) {
        // The wrapper serves the given bytes on every getInputStream call, so a body already read
        // can be read again. Both length methods report the array length, so they agree with the
        // stream.
        return new HttpServletRequestWrapper(request) {
            @Override
            public ServletInputStream getInputStream() {
                return new ServletInputStreamWrapper(bytes);
            }

            @Override
            public int getContentLength() {
                return bytes.length;
            }

            @Override
            public long getContentLengthLong() {
                return bytes.length;
            }
        };
    }

    /**
     * build zuul request headers
     */
    public MultiValueMap<String, String> getRequestHeaders(HttpServletRequest request) {
        MultiValueMap<String, String> headers = new HttpHeaders();
        // The servlet API may return null header names; each value of a repeated header is kept in
        // order.
        Optional.ofNullable(request.getHeaderNames()).ifPresent(headerNames -> {
            while (headerNames.hasMoreElements()) {
                String name = headerNames.nextElement();
                Enumeration<String> values = request.getHeaders(name);
                while (values.hasMoreElements()) {
                    headers.add(name, values.nextElement());
                }
            }
        });
        return headers;
    }

    /**
     * get http verb
     */
    public String getVerb(RequestContext context) {
        String method;
        // With an API in the context, the verb comes from its first route. An empty route list
        // makes get(0) throw, and a null verb falls back to GET.
        if (context.containsKey(GwFilterConstants.API_KEY)) {
            HttpMethod httpMethod = ((BaseApi) context.get(GwFilterConstants.API_KEY)).getBaseApiRoutes().get(0).getHttpMethod();
            method = httpMethod.name();
        } else {
            method = context.getRequest().getMethod();
        }
        return Objects.isNull(method) ? HttpMethod.GET.name() : method;
    }

    /**
     * build zuul request query params
     */
    public Map<String, String> buildRequestQueryParams(HttpServletRequest request) {
        // Starts from the parent's query map, then overlays the servlet parameter map, which for
        // form posts also holds form fields. Blank values are skipped and the last non-blank one
        // wins: a=1&a=&a=3 gives a=3.
        Map<String, String> queries = new HashMap<>(buildZuulRequestQueryParams(request).toSingleValueMap());
        request.getParameterMap().forEach((key, values) ->
                Stream.of(values).filter(StringUtils::isNotBlank).forEach(value -> queries.put(key, value)));
        return queries;
    }

    /**
     * build http servlet response headers
     */
    public MultiValueMap<String, String> buildResponseHeaders(RequestContext context, HttpHeaders headers) {
        MultiValueMap<String, String> responseHeaders = new HttpHeaders();

        if (Objects.nonNull(headers)) {
            // Only the first value of each backend header is kept, under the name returned by
            // StringKit.firstUpperCase with "-".
            headers.keySet().forEach(key -> responseHeaders.set(StringKit.firstUpperCase(key, "-"), headers.getFirst(key)));
        }

        // 设置 Content-Type
        Optional.ofNullable(context.get(GwFilterConstants.API_KEY)).map(obj -> (BaseApi) obj)
                .map(api -> BaseApi.mediaTypeTransformer.apply(api.getContentType()))
                .filter(StringUtils::isNotBlank)
                .ifPresent(contentType -> responseHeaders.set(HttpHeaders.CONTENT_TYPE, contentType));

        return responseHeaders;
    }

    public void setResponseException(RequestContext context, Throwable throwable, HttpStatus status) {
        setResponseException(context, throwable, status, null);
    }

    /**
     * Handle exception
     */
    public void setResponseException(RequestContext context, Throwable throwable, HttpStatus status, String error) {
        // A blank message becomes the status reason phrase, for example 404 gives "Not Found". The
        // exception is unchecked, so it passes out of the filter's run method.
        if (StringUtils.isBlank(error)) {
            error = status.getReasonPhrase();
        }
        setTracerSpan(context, status.value(), error);
        throw new ZuulRuntimeException(new ZuulException(throwable, status.value(), error));
    }

    /**
     * Handle oauth2 exception
     */
    public void setResponseOAuth2Exception(RequestContext context, CustomOAuth2Exception.ErrorType type) {
        // The span gets the long description, while the thrown exception carries the short error
        // code.
        setTracerSpan(context, type.getStatus(), type.getErrorDescription());
        throw new ZuulRuntimeException(new ZuulException(new CustomOAuth2Exception(type), type.getStatus(), type.getError()));
    }

    /**
     * Handle response
     */
    public void setResponse(RequestContext context, ClientResponse response) {
        int status = response.getStatusCode();

        // Only failed responses tag the span.
        if (!response.isSuccessful()) {
            setTracerSpan(context, status, response.getMessage());
        }

        MultiValueMap<String, String> responseHeaders = buildResponseHeaders(context, response.getHeaders());

        // 自动转换响应内容类型
        Optional.ofNullable(responseHeaders.getFirst(HttpHeaders.CONTENT_TYPE))
                .filter(contentType -> contentType.equalsIgnoreCase("text/xml"))
                .ifPresent(response::toXml);

        try {
            // Marks the context so that Zuul code checking sendZuulResponse skips its own step.
            // The raw response is kept under "zuulResponse" for later filters.
            context.setSendZuulResponse(false);
            context.set("zuulResponse", response);

            log.debug(">>>>>> Response status code: {}", status);
            // The inherited setResponse puts the status, body and headers into the context, and it
            // may throw IOException.
            setResponse(status, response.getBody(), responseHeaders);
        } catch (IOException e) {
            log.error("Handle response failed", e);

            // If writing fails, a 500 is recorded on the span and a JSON error body is rendered
            // straight to the servlet response.
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            String error = StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : "An error occurred while returning the response result";

            setTracerSpan(context, status, error);
            context.setSendZuulResponse(false);
            context.setResponseStatusCode(status);
            ServletKit.render(context.getResponse(), ClientResponse.error(error), "application/json;charset=UTF-8");
        }
    }

    /**
     * set custom tracer span
     */
    public void setTracerSpan(RequestContext context, int status, String error) {
        // With no current tracer or span this fails with a NullPointerException.
        Tracer tracer = Tracing.currentTracer();

        Span span = tracer.currentSpan();
        span.tag("error", String.valueOf(status));
        span.tag("error_description", StringUtils.isNotBlank(error) ? error : HttpStatus.valueOf(status).getReasonPhrase());
        span.tag("http.status_code", String.valueOf(status));

        // Only 5xx counts as failure, so 404 gives success=true and 502 gives success=false.
        ApiLogDTO apiLog = new ApiLogDTO()
                .setSuccess(!HttpStatus.valueOf(status).is5xxServerError())
                .setTraceId(span.context().traceIdString())
                .setMessage(error);
        context.set(GwFilterConstants.RESPONSE_ERROR_KEY, parseSpans(tracer, apiLog));
    }

    /**
     * parse traceable spans
     */
    public static ApiLogDTO parseSpans(Tracer tracer, ApiLogDTO apiLog) {
        Span span = tracer.currentSpan();

        // In-flight span data is read from the tracer's text between "inFlight=" and ", reporter="
        // and parsed as a JSON list. Only the first entry is used.
        String tracerStr = tracer.toString();
        if (tracerStr.contains("inFlight")) {
            String inFlight = StringUtils.substringBetween(tracerStr, "inFlight=", ", reporter=");
            List<Span2DTO> spans = JSON.json2list(inFlight, Span2DTO.class);
            if (CollectionUtils.isNotEmpty(spans)) {
                Span2DTO span2DTO = spans.get(0);
                apiLog.setKind(span2DTO.getKind());
                // With a positive start timestamp, the current span is finished now, and the
                // duration is now minus start in microseconds. For example, 1250000 − 1000000 =
                // 250000.
                if (span2DTO.getTimestamp() > 0L) {
                    long currentTimeMicroseconds = Tracing.current().clock(span.context()).currentTimeMicroseconds();
                    span.finish(currentTimeMicroseconds);
                    apiLog.setDuration(currentTimeMicroseconds - span2DTO.getTimestamp());
                }
            }
        }

        return apiLog;
    }
}
