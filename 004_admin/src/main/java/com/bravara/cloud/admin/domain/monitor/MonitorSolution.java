/*
 * Entity for lf_monitor_solution that adds display labels to BaseMonitorSolution's stored codes,
 * drawn from the dictionary cache. Reading the condition walks its tree and writes labels into
 * every rule reached, in place.
 */
package com.bravara.cloud.admin.domain.monitor;

import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.helpers.DictCacheHelper;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.DynamicUpdate;

/**
 * 监控解决方案
 */
@Entity
@Table(name = "lf_monitor_solution")
@DynamicUpdate
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@Data
public class MonitorSolution extends BaseMonitorSolution {
    private static final long serialVersionUID = 1931287758359421597L;

    public String getCategoryV() {
        return DictCacheHelper.getPropertyLabel("rule_", "category", category);
    }

    public String getLevelV() {
        return DictCacheHelper.getPropertyLabel("rule_", "level", level);
    }

    @Override
    public Condition getCondition() {
        // A null condition yields a new empty Condition that is not stored. Otherwise the stored
        // object is relabelled on every call.
        return Objects.nonNull(condition) ? convertCondition(condition) : new Condition();
    }

    /**
     * Nested conditions are handled first, then rules inside groups, then direct rules. Recursive
     * results are ignored because labels are set in place.
     */
    private Condition convertCondition(Condition condition) {
        // 解析递归规则
        condition.getConditions().forEach(this::convertCondition);

        // 解析分组
        for (RuleGroup ruleGroup : condition.getGroups()) {
            ruleGroup.getRules().forEach(this::setDefaultLabel);
        }

        // 解析rule
        condition.getRules().forEach(this::setDefaultLabel);
        return condition;
    }

    /**
     * The property label is looked up under control's sn, so control must be non-null whenever
     * rules exist. Element and operator labels are set only when those parts are present.
     */
    private void setDefaultLabel(Rule rule) {
        // 字段名称
        rule.setPropertyLabel(this.getPropertyLabel(control.getSn(), rule.getProperty()));
        // 元素名称
        if (Objects.nonNull(rule.getElement()))
            rule.setElementLabel(this.getPropertyLabel("rule_element", rule.getElement().getName()));

        // 操作名称
        if (Objects.nonNull(rule.getOp()))
            rule.setOpLabel(this.getPropertyLabel("rule_operator", rule.getOp().getName()));
    }

    private String getPropertyLabel(String sn, String property) {
        return DictCacheHelper.getDictItemVal(sn, property);
    }
}
