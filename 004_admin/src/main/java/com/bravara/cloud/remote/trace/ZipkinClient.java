/*
 * Feign client for Zipkin's v2 trace search at the base URL given in spring.zipkin.base-url. It
 * returns the raw JSON text and does not map it to types, so callers parse it themselves, for
 * example into ZipkinSpan.
 */
package com.bravara.cloud.remote.trace;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Zipkin 追踪查询(API v2), 返回 JSON 文本: 追踪列表, 每个追踪为 span 列表
 */
@FeignClient(name = "zipkin", url = "${spring.zipkin.base-url}")
public interface ZipkinClient {
    /**
     * Only serviceName is required, and the optional parameters may be passed as null. In Zipkin's
     * API endTs and lookback are in milliseconds, while minDuration and maxDuration are in
     * microseconds, the same unit as a span's duration.
     */
    @GetMapping("/api/v2/traces")
    String traces(@RequestParam("serviceName") String serviceName,
                  @RequestParam(value = "spanName", required = false) String spanName,
                  @RequestParam(value = "annotationQuery", required = false) String annotationQuery,
                  @RequestParam(value = "minDuration", required = false) Long minDuration,
                  @RequestParam(value = "maxDuration", required = false) Long maxDuration,
                  @RequestParam(value = "endTs", required = false) Long endTs,
                  @RequestParam(value = "lookback", required = false) Long lookback,
                  @RequestParam(value = "limit", required = false) Integer limit);
}
