/*
 * Serializable bean for a Zipkin span read from the trace index, holding its trace id, kind,
 * duration and free-form tags.
 */
package com.bravara.cloud.admin.dto.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Zipkin span(索引 zipkin:span-* 中的文档): duration 单位微秒
 */
@Data
public class ZipkinSpan implements Serializable {
    private static final long serialVersionUID = 2218651587047380436L;

    private String traceId;
    private String kind;
    private long duration;
    private Map<String, Object> tags = new HashMap<>();
}
