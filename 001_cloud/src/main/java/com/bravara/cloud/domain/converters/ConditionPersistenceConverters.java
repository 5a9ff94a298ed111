/*
 * Stores a monitoring Condition as a JSON string column and parses it back. Before writing, it
 * walks the condition tree and blanks the display labels on every rule, so labels are never
 * stored. A null Condition maps to a null column, and a null or empty column maps to a null
 * Condition.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.core.json.JSON;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;

import javax.persistence.AttributeConverter;

import org.springframework.util.StringUtils;

/**
 * 条件配置持久化转换
 *
 * @see AttributeConverter
 */
public class ConditionPersistenceConverters implements AttributeConverter<Condition, String> {
    @Override
    public String convertToDatabaseColumn(Condition attribute) {
        return attribute != null
                ? JSON.build().obj2json(convertCondition(attribute))
                : null;
    }

    @Override
    public Condition convertToEntityAttribute(String dbData) {
        return StringUtils.hasLength(dbData)
                ? JSON.build().json2pojo(dbData, Condition.class)
                : null;
    }

    /**
     * Recurses into nested conditions, then clears the rules inside each group and the top-level
     * rules. It changes the passed object itself rather than a copy, so the entity's in-memory
     * Condition also loses its labels once it is converted.
     */
    private Condition convertCondition(Condition condition) {
        condition.getConditions().forEach(this::convertCondition);
        for (RuleGroup ruleGroup : condition.getGroups()) {
            ruleGroup.getRules().forEach(this::clearLabel);
        }
        condition.getRules().forEach(this::clearLabel);
        return condition;
    }

    private void clearLabel(Rule rule) {
        rule.setPropertyLabel(null);
        rule.setElementLabel(null);
        rule.setOpLabel(null);
    }
}
