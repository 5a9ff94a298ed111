/*
 * Mapped superclass for a monitoring rule set: name, category and level, a nested Condition stored
 * as text, the dictionary it controls, notification targets and the scan schedule fields.
 */
package com.bravara.cloud.domain.monitor;

import com.bravara.cloud.domain.BaseEntity;
import com.bravara.cloud.domain.converters.ConditionPersistenceConverters;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.dto.monitor.Condition;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.ColumnDefault;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * 监控方案: category 为 validate(接口参数校验)、realtime(实时) 或 quartz(定时扫描)
 */
@Getter
@Setter
@Accessors(chain = true)
@MappedSuperclass
public class BaseMonitorSolution extends BaseEntity {
    private static final long serialVersionUID = -1716853532914452874L;

    @Column(length = 64)
    protected String name;

    @Column(length = 16)
    protected String category;

    /**
     * The column name rule_level differs from the property name; property-based queries use level,
     * and condition likewise maps to rule_condition.
     */
    @Column(name = "rule_level", length = 16)
    protected String level;

    @Convert(converter = ConditionPersistenceConverters.class)
    @Column(name = "rule_condition", columnDefinition = "text")
    protected Condition condition;

    /**
     * 受控对象字典, 其 sn 为规则属性所在字典
     */
    @JsonIgnoreProperties(value = {"items", "children"}, allowSetters = true)
    @ManyToOne
    @JoinColumn
    protected Dict control;

    @Column
    protected String email;

    @Column
    protected String sms;

    @Column(length = 512)
    protected String remark;

    @Column
    @ColumnDefault("false")
    protected boolean quartz = false;

    @Column
    @ColumnDefault("true")
    protected boolean enabled = true;

    @Column
    protected int scan;                     // 扫描间隔(分钟)

    @Column
    protected Integer startTime;            // 开始小时

    @Column
    protected Integer endTime;              // 结束小时

    /**
     * Wraps label in a span whose class carries the level, e.g. level high with label High gives
     * <span class="rule-level level-high">High</span>.
     */
    public static String getLevelHtml(String level, String label) {
        return "<span class=\"rule-level level-" + level + "\">" + label + "</span>";
    }
}
