/*
 * Query bean for paging ImSpan messages. The inherited Page carries the paging and the result, and
 * these fields are optional filters: sender, recipient, keyword, status and a time window, applied
 * with the topic list.
 */
package com.bravara.cloud.monitor.dto;

import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.monitor.domain.ImSpan;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 消息分页查询: topic 可逗号分隔多个, startTime/endTime 为毫秒
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SpanPage extends Page<ImSpan> {
    private static final long serialVersionUID = 3394507126850260419L;

    private String topic;
    private String from;
    private String to;
    private String keyword;
    private Integer status;
    private Long startTime;
    private Long endTime;
}
