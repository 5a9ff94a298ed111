/*
 * Elasticsearch document for one system operation log entry, written to the index named by the
 * logIndexName bean through SpEL. Text fields are mapped as Keyword and level as an integer.
 */
package com.bravara.cloud.monitor.domain;

import java.io.Serializable;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 系统操作日志, 存于当日索引 system:log:yyyy-MM-dd; timestamp 为创建时刻(毫秒)
 */
@Data
@Accessors(chain = true)
@Document(indexName = "#{@logIndexName}")
public class Log implements Serializable {
    private static final long serialVersionUID = 2184367251720942561L;

    /**
     * When left null, Elasticsearch generates the id on indexing.
     */
    @Id
    private String id;
    @Field(type = FieldType.Keyword)
    private String module;                  // 模块
    @Field(type = FieldType.Keyword)
    private String user;                    // 操作人
    @Field(type = FieldType.Keyword)
    private String source;                  // 来源类
    @Field(type = FieldType.Keyword)
    private String ip;
    @Field(type = FieldType.Keyword)
    private String browser;
    @Field(type = FieldType.Keyword)
    private String platform;
    @Field(type = FieldType.Keyword)
    private String content;                 // 内容
    @Field(type = FieldType.Integer)
    private Integer level;                  // 级别
    @Field(type = FieldType.Long)
    private Long timestamp = System.currentTimeMillis();
}
