/*
 * Sends one usage-log message for each request that matched an API, and logs how long the request
 * took. The filter only runs when the context holds an "apiKey" entry. It reuses a failure record
 * stored under "responseError" if there is one; otherwise it builds a success record from the
 * current trace. It then stamps the record with the matched API's details, sends it through the
 * API log stream, and finally logs the elapsed time.
 */
package com.bravara.cloud.gateway.filters.post;

import brave.Tracer;
import brave.Tracing;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.gateway.filters.support.GwFilterConstants;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

/**
 * 请求后-日志记录
 */
public class LoggerFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(LoggerFilter.class);

    @Override
    public String filterType() {
        return "post";
    }

    @Override
    public int filterOrder() {
        return GwFilterConstants.LOGGER_FILTER_ORDER;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // The "apiKey" entry is set by the pre decoration filter only when a request matched an
        // API, so requests that matched no API produce no log message.
        return ctx.containsKey("apiKey");
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        log.debug("Logger filter >>> {} >>> {}", request.getMethod(), request.getRequestURL());
        ApiLogDTO apiLogDTO;
        // A "responseError" entry already holds the log record built for a failed request. Only
        // otherwise is the current span tagged as a success and a new, successful record parsed
        // from the trace.
        if (ctx.containsKey("responseError")) {
            apiLogDTO = (ApiLogDTO) ctx.get("responseError");
        } else {
            Tracer tracer = Tracing.currentTracer();
            tracer.currentSpan().tag("success", "true");
            // The new record starts out marked as successful and carries the current span's trace
            // id. RequestHelper.parseSpans then fills in the rest of the record from the tracer.
            apiLogDTO = RequestHelper.parseSpans(tracer, new ApiLogDTO().setSuccess(true).setTraceId(tracer.currentSpan().context().traceIdString()));
        }
        BaseApi api = (BaseApi) ctx.get("apiKey");
        // The setters below overwrite any API id, owner, stage, path, method and status already
        // present. This applies in both branches, including on a reused failure record. The status
        // sent from here is always TRY.
        ApplicationComponents.getApiLogStreamClient().apiLogStreamOutput().send(apiLogDTO
                .setApiId(api.getSn())
                .setOwner(api.getOwner())
                .setStage(api.getStage())
                .setPath(api.getPath())
                .setHttpMethod(HttpMethod.valueOf(request.getMethod()))
                .setStatus(LogStatus.TRY)
                .toMessage());
        // The elapsed time is logged after the message is sent, so the time spent sending is
        // counted too.
        printElapsedTime(ctx);
        return null;
    }

    private void printElapsedTime(RequestContext ctx) {
        // Nothing is logged when no start time is stored. A stored value that is not a Long makes
        // the cast throw a ClassCastException.
        Optional.ofNullable(ctx.get("elapsedTimeBegin")).map(startTime -> (Long) startTime)
                .ifPresent(startTime -> {
                    HttpServletRequest request = ctx.getRequest();
                    log.info("Elapsed {} ms for {} \"{}\"", System.currentTimeMillis() - startTime, request.getMethod(), request.getRequestURI());
                });
    }
}
