/*
 * Zipkin v2 span DTO: trace, parent and span ids, kind, name, timing, endpoints and annotations as
 * untyped maps, and string tags; the collection fields default to null.
 */
package com.bravara.cloud.dto.trace;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Zipkin v2 span, timestamp 与 duration 单位微秒
 */
@Data
public class SpanDTO implements Serializable {
    private static final long serialVersionUID = 1840512330573722581L;

    private String traceId;
    private String parentId;
    private String id;
    private String kind;
    private String name;
    private long timestamp;
    private long duration;
    private Map<String, Object> localEndpoint;
    private Map<String, Object> remoteEndpoint;
    private List<Map<String, Object>> annotations;
    private Map<String, String> tags;
}
