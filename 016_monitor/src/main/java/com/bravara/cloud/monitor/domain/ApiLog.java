/*
 * Mongo document for one API call log or alarm, with chained Lombok setters. When id is left null,
 * Spring Data assigns one on save.
 */
package com.bravara.cloud.monitor.domain;

import com.bravara.cloud.domain.enums.LogStatus;
import com.bravara.cloud.domain.enums.LogType;
import com.bravara.cloud.domain.enums.Stage;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.http.HttpMethod;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 接口日志(告警), 由 ApiLogDTO 转换而来; 其标签(http.path 等键含点, 不能作 Mongo 字段名)不存, duration 单位微秒
 */
@Data
@Accessors(chain = true)
@Document
public class ApiLog implements Serializable {
    private static final long serialVersionUID = 7340968120563148337L;

    @Id
    private String id;
    private String traceId;
    private String kind;
    private long duration;
    private String apiId;
    private String owner;
    private Stage stage;
    private String path;
    private HttpMethod httpMethod;
    private boolean success;
    private String message;
    private LogStatus status;
    /**
     * May be null; such rows are still stored and counted in date ranges, but a type filter leaves
     * them out.
     */
    private LogType type;
    /**
     * Set when the object is built; rows dated in the past replace it through setCreatedDate.
     */
    private Date createdDate = new Date();
}
