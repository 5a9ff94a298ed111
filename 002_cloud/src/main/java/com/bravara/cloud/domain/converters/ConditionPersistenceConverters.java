/*
 * JPA converter storing a Condition as JSON text: a null attribute becomes a null column, and a
 * null, empty or whitespace-only column reads back as a null Condition.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.kit.json.JSON;

import java.util.Objects;

import javax.persistence.AttributeConverter;

import org.springframework.util.StringUtils;

public class ConditionPersistenceConverters implements AttributeConverter<Condition, String> {

    @Override
    public String convertToDatabaseColumn(Condition attribute) {
        // Stores the JSON of Condition.convertCondition(attribute) rather than of the attribute
        // itself.
        return Objects.nonNull(attribute) ? JSON.obj2json(Condition.convertCondition(attribute)) : null;
    }

    @Override
    public Condition convertToEntityAttribute(String dbData) {
        return StringUtils.hasText(dbData) ? JSON.json2pojo(dbData, Condition.class) : null;
    }
}
