/*
 * Holds the filters for a trace query, with chained setters; spanName starts as "all" and lookback
 * as 86400000L.
 */
package com.bravara.cloud.dto.trace;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 追踪请求实体
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class TraceDTO implements Serializable {
    private static final long serialVersionUID = -4121098772050135567L;
    private String id;
    private String serviceName;
    private String spanName = "all";
    private String annotationQuery;
    /**
     * Boxed Long types let these filters stay null when unset.
     */
    private Long minDuration;
    private Long maxDuration;
    private Long endTs;
    private Long lookback = 86400000L;
    private Integer limit;
}
