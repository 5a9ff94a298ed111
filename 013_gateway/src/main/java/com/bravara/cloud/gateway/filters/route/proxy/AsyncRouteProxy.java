/*
 * Runs several route requests at the same time, each as its own OkHttpCommand started on the
 * common fork-join pool, and combines them into one response. Every task runs under one shared
 * trace span, adds its keyed response to a synchronized list, and flags any response that carries
 * a Content-Disposition header. The calling thread waits for all tasks, finishes the span, and
 * returns either the attachment response alone or a merge of all collected responses.
 */
package com.bravara.cloud.gateway.filters.route.proxy;

import brave.Span;
import brave.Tracer;
import brave.Tracing;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.gateway.filters.route.okhttp.OkHttpCommand;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.kit.http.ClientResponse;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;

import static java.util.concurrent.CompletableFuture.supplyAsync;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;

/**
 * 异步请求
 */
@Slf4j
public class AsyncRouteProxy extends ApiRouteProxy {

    @Builder
    public AsyncRouteProxy(BaseApi api, ZuulProperties zuulProperties, RequestHelper helper, LoadBalancer loadBalancer, RedisTemplate<String, String> redisTemplate, FallbackProvider fallbackProvider) {
        super(api, zuulProperties, helper, loadBalancer, redisTemplate, fallbackProvider);
    }

    @Override
    public ClientResponse multipleInvoke() {
        // Filled from several worker threads
        List<ClientResponse> results = Collections.synchronizedList(new ArrayList<>());
        // Set once any completed response carries an attachment; that response is kept aside.
        AtomicBoolean hasDisposition = new AtomicBoolean(false);
        AtomicReference<ClientResponse> attachment = new AtomicReference<>();
        // Counts down as tasks finish and is only logged; when every task runs it goes from the
        // request count to zero, for example 3 at the start and 0 at the end.
        AtomicInteger latch = new AtomicInteger(routeRequests.size());
        log.info("Number of routing requests begin: {}", latch.get());
        // Tracing context
        Tracer tracer = Tracing.currentTracer();
        // One span is shared by every task; it is started here and finished once all tasks end.
        Span span = tracer.nextSpan().name(api.getPath()).start();
        // Execute remote request
        CompletableFuture<?>[] tasks = routeRequests.stream()
                .filter(request -> !hasDisposition.get())
                .map(request -> supplyAsync(() -> {
                    {
                        // The filter is checked as each task is created, so a request is never
                        // started once an attachment response has already arrived, and how many
                        // are skipped depends on timing. Putting the shared span in scope lets the
                        // command's tracing join this trace on the pool thread.
                        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
                            return OkHttpCommand.builder()
                                    .api(api)
                                    .zuulProperties(zuulProperties)
                                    .loadBalancer(loadBalancer)
                                    .fallbackProvider(fallbackProvider)
                                    .request(request)
                                    .build()
                                    .queue();
                        }
                    }
                }).thenApply(future -> {
                    try {
                        // Blocks the pool thread until the Hystrix command, including any
                        // fallback, has produced its response.
                        return future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        // A failed wait here, and any earlier stage failure through the
                        // exceptionally stage below, both become a 500 response naming the request
                        // path, so each started task still adds a result.
                        return ClientResponse.error(INTERNAL_SERVER_ERROR, String.format("Request for %s failed: %s", request.path(), e.getMessage()));
                    }
                }).exceptionally(e -> ClientResponse.error(INTERNAL_SERVER_ERROR, String.format("Request for %s failed: %s", request.path(), e.getMessage()))).thenAccept(response -> {
                    // 是否有附件数据
                    boolean disposition = response.getHeaders().containsKey(HttpHeaders.CONTENT_DISPOSITION);
                    // Tags the response with the key made for its request before it is stored or
                    // kept as the attachment.
                    ClientResponse keyed = response.setResponseKey(makeResponseKey(request));
                    if (disposition) {
                        // If several responses carry attachments, the one that completes last is
                        // kept.
                        attachment.set(keyed);
                        hasDisposition.set(true);
                    }
                    // Results are appended in completion order, not request order.
                    results.add(keyed);
                }).thenRun(latch::getAndDecrement))
                .toArray(CompletableFuture<?>[]::new);
        // Block and synchronize child threads
        try {
            // join rethrows if any task ends exceptionally; the finally block still finishes the
            // shared span.
            CompletableFuture.allOf(tasks).join();
        } finally {
            span.finish();
        }

        log.info("Number of routing requests at the end: {}", latch.get());
        // For an attachment, only the response that carried it is returned. Otherwise all
        // results are merged.
        return hasDisposition.get() ? attachment.get() : ClientResponse.merge(results);
    }
}
