package com.bravara.cloud.monitor.dto;

import com.bravara.cloud.data.bean.Page;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 接口监控查询: status 为 success 或 error, pattern 为统计的日期格式, startTime/endTime 为毫秒;
 * data 为查到的 span 列表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class ApiMonitorPage extends Page<Map<String, Object>> {
    private static final long serialVersionUID = -4927335318660197516L;

    private String serviceName;
    private String apiId;
    private String path;
    private String status;
    private String pattern;
    private Long startTime;
    private Long endTime;
    private List<Map<String, Object>> data;
}
