/*
 * Monitoring condition tree: each level holds nested conditions, rule groups and loose rules
 * joined by op, and convertCondition strips display labels throughout.
 */
package com.bravara.cloud.dto.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 监控条件: 嵌套条件、规则组与条件外规则
 */
@Data
@Accessors(chain = true)
public class Condition implements Serializable {
    private static final long serialVersionUID = 2400917911565658126L;

    private List<Condition> conditions = new ArrayList<>();
    private List<RuleGroup> groups = new ArrayList<>();
    private List<Rule> rules = new ArrayList<>();
    private RuleGroup.UnionOperator op;
    private String remark;

    /**
     * 去除规则的显示名称(由字典生成, 不存储), 返回同一条件
     */
    public static Condition convertCondition(Condition condition) {
        // Recurses into nested conditions first, then clears labels on the group rules and the
        // loose rules, changing the objects in place.
        condition.getConditions().forEach(Condition::convertCondition);
        condition.getGroups().forEach(group -> group.getRules().forEach(Condition::clearLabel));
        condition.getRules().forEach(Condition::clearLabel);
        return condition;
    }

    /**
     * Rule setters chain, so all three labels clear in one statement.
     */
    private static void clearLabel(Rule rule) {
        rule.setPropertyLabel(null).setElementLabel(null).setOpLabel(null);
    }
}
