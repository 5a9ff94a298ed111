/*
 * Elasticsearch document for one instant message. It is written to the index name that the
 * spanIndexName bean yields, resolved through the SpEL expression. Every text field is mapped as
 * Keyword, so it is stored unanalysed, while status is an integer.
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
 * 即时消息链路记录, 存于当日索引 im:span:yyyy-MM-dd
 */
@Data
@Accessors(chain = true)
@Document(indexName = "#{@spanIndexName}")
public class ImSpan implements Serializable {
    private static final long serialVersionUID = -3528640194378263455L;

    /**
     * Callers may choose the id themselves; saving again with the same id replaces that document
     * in the index.
     */
    @Id
    private String id;
    @Field(type = FieldType.Keyword)
    private String topic;                   // 主题
    @Field(type = FieldType.Keyword)
    private String from;                    // 发送人
    @Field(type = FieldType.Keyword)
    private String to;                      // 接收人
    @Field(type = FieldType.Keyword)
    private String content;                 // 内容
    @Field(type = FieldType.Integer)
    private Integer status;                 // 状态
    @Field(type = FieldType.Long)
    private Long timestamp;                 // 时间(毫秒)
}
