package com.bravara.cloud.dto.trace;

import java.io.Serializable;

import lombok.Data;

/**
 * 进行中的 span (Brave 的 zipkin v2 JSON 形式), timestamp 单位微秒
 */
@Data
public class Span2DTO implements Serializable {
    private static final long serialVersionUID = -2894425376315213447L;

    private String kind;
    private long timestamp;
}
