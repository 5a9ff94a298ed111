/*
 * Maps the shared columns of a flow-limit or API alarm strategy as a JPA mapped superclass, so
 * entity subclasses inherit them. Field initializers give new objects the same defaults that the
 * generated DDL declares through @ColumnDefault. Lombok generates chaining setters and an
 * equals/hashCode that includes BaseEntity's fields. The related API list is transient and never
 * stored in a column, and toMessage turns the object into a JSON message payload.
 */
package com.bravara.cloud.domain.api;

import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.cache.enums.IntervalUnit;
import com.bravara.cloud.kit.json.JSON;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.hibernate.annotations.ColumnDefault;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * 基础信息 - 流量控制策略
 */
@Data
@ToString
@EqualsAndHashCode(callSuper = true)
@MappedSuperclass
@Accessors(chain = true)
public class BaseStrategy extends BaseEntity {
    private static final long serialVersionUID = 7305595514377207094L;

    /**
     * Values for strategyType; the first is also quoted and embedded as that column's SQL default
     * literal.
     */
    public static final String API_FLOW_LIMIT = "API_FLOW_LIMIT";
    public static final String API_EXCEPTION_ALARM = "API_EXCEPTION_ALARM";
    public static final String API_TIMEOUT_ALARM = "API_TIMEOUT_ALARM";

    /**
     * 策略类型
     */
    @Column
    @ColumnDefault("'" + API_FLOW_LIMIT + "'")
    protected String strategyType;

    /**
     * 策略名称
     */
    @Column
    protected String name;

    /**
     * 接口流控-限流阀值(请求次数)
     */
    @Column
    @ColumnDefault("'0'")
    protected Long apiLimit = 0L;

    /**
     * 应用流控-限流阀值(请求次数)
     */
    @Column
    @ColumnDefault("'0'")
    protected Long appLimit = 0L;

    /**
     * Defaults to 1 both in a new object and in the generated column default.
     */
    @Column
    @ColumnDefault("'1'")
    protected Long frequency = 1L;

    /**
     * 流控 或 告警 间隔
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    @ColumnDefault("'MINUTES'")
    protected IntervalUnit intervalUnit = IntervalUnit.MINUTES;

    /**
     * 接口告警-触发阀值
     */
    @Column
    protected String threshold;

    /**
     * 接口告警-告警级别
     */
    @Column(name = "rule_level")
    protected String level;

    /**
     * 邮件
     */
    @Column
    protected String email;

    /**
     * 短信
     */
    @Column
    protected String sms;

    /**
     * 推送
     */
    @Column
    @ColumnDefault("false")
    protected boolean push = false;

    /**
     * 描述
     */
    @Column(length = 512)
    protected String description;

    /**
     * 关联的API
     */
    @Transient
    protected List<BaseApi> baseApis = new ArrayList<>();

    /**
     * Builds a Spring message with only default headers and the JSON text from JSON.obj2json(this)
     * as its payload; each call serializes the current field values anew.
     */
    public Message<String> toMessage() {
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }
}
