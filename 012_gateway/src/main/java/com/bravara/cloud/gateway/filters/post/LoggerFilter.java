/*
 * Zuul post filter that tags the current tracing span when the request context holds an Api under
 * API_KEY. It then publishes a TraceMessageDTO carrying the api's sn, the decoded URI, the
 * duration, a success flag, the error text and the collected tags. When the tracer's string form
 * includes an inFlight list, the tags and start time are taken from it. Otherwise the start time
 * is the clock reading taken at the top of run, so the duration covers only this filter's own
 * work.
 */
package com.bravara.cloud.gateway.filters.post;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.core.web.ApplicationComponents;
import com.bravara.cloud.dto.message.TraceMessageDTO;
import com.bravara.cloud.dto.trace.Span2DTO;
import com.bravara.cloud.gateway.store.domain.Api;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ReflectionUtils;

public class LoggerFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(LoggerFilter.class);

    @Override
    public String filterType() {
        return "post";
    }

    @Override
    public int filterOrder() {
        // Among post filters, runs after those with lower order values.
        return 1001;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // A missing flag defaults to true, so only an explicit false set by an earlier filter
        // suppresses logging.
        return !ctx.containsKey("forward.to")
                       && ctx.containsKey("API_KEY")
                       && !ctx.containsKey("forward.to")
                       && ctx.getBoolean("Authority_Access", true)
                       && ctx.getBoolean("Flow_Limit_Access", true);
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        log.info("Logger filter >>> {}", request.getRequestURL());

        if (ctx.get("API_KEY") == null) return null;
        try {
            String sn = ((Api) ctx.get("API_KEY")).getSn();

            Tracer tracer = Tracing.currentTracer();
            // The inFlight section is cut out of the tracer's toString text between "inFlight="
            // and ", reporter=" and parsed as JSON, so it depends on that textual format.
            String tracerStr = tracer.toString();
            Span span = tracer.currentSpan();
            // Without an active span nothing is tagged or published.
            if (span == null) return null;

            Map<String, String> tags = new HashMap<>();
            long secondaryDuration = Tracing.current().clock(span.context()).currentTimeMicroseconds();
            if (tracerStr.contains("inFlight")) {
                String inFlight = StringUtils.substringBetween(tracerStr, "inFlight=", ", reporter=");
                List<Span2DTO> spans = JSON.build().json2list(inFlight, Span2DTO.class);
                // Tags from every in-flight span are merged into one map, with later spans
                // overwriting equal keys, and the first span's timestamp becomes the start point.
                spans.forEach(span2DTO -> tags.putAll(span2DTO.getTags()));
                secondaryDuration = spans.get(0).getTimestamp();
            }

            // apiId goes on the span, while http.path and http.url go only into the published
            // tags.
            span.tag("apiId", sn);
            tags.put("http.path", URLDecoder.decode(request.getRequestURI(), "UTF-8"));
            tags.put("http.url", URLDecoder.decode(request.getRequestURL().toString(), "UTF-8"));
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null) {
                Object principal = authentication.getPrincipal();
                span.tag("principal", principal != null ? principal.toString() : null);
            }

            Object error = ctx.get("ROUTE_RETURN_MESSAGE");
            // The presence of ROUTE_RETURN_MESSAGE alone decides success; its text becomes both
            // the span's error tag and the published message.
            if (error != null) span.tag("error", error.toString());
            else span.tag("success", "true");
            // Example: readings of 1000000 and 1250400 microseconds give 250400, which is
            // published as Math.round(250.4) = 250 milliseconds.
            long duration = Tracing.current().clock(span.context()).currentTimeMicroseconds() - secondaryDuration;

            ApplicationComponents.getMessageStreamProcessor().publishLog()
                    .send(TraceMessageDTO.builder().success(error == null).apiId(sn)
                                  .url(URLDecoder.decode(request.getRequestURI(), "UTF-8"))
                                  .duration(Math.round(duration / 1000.0D)).message(error != null ? error.toString() : null)
                                  .tags(tags).build().toMessage());
        } catch (Exception ex) {
            // Checked exceptions, such as the UnsupportedEncodingException that URLDecoder.decode
            // declares, are wrapped in UndeclaredThrowableException, and runtime exceptions are
            // rethrown as they are.
            ReflectionUtils.rethrowRuntimeException(ex);
        }
        return null;
    }
}
