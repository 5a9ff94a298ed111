/*
 * Round-trips values through the JPA attribute converters that store them as single columns: a
 * monitor condition, parameter lists, key-value lists, and plain string lists and sets. Each check
 * writes with convertToDatabaseColumn and reads the result back with convertToEntityAttribute.
 */
package com.bravara.cloud.domain.converters;

import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.kit.KeyValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ConvertersTest {

    @Test
    void conditionIsStoredWithoutLabelsAndReadBack() {
        ConditionPersistenceConverters converter = new ConditionPersistenceConverters();
        Condition condition = new Condition().setOp(RuleGroup.UnionOperator.OR).setRemark("r");
        // getGroups is used without being set, so a new Condition starts with a list that can be
        // added to.
        condition.getGroups().add(new RuleGroup().setRules(Collections.singletonList(
                new Rule().setProperty("price").setPropertyLabel("价格").setOp(Rule.Operator.GT).setThreshold("1"))));
        Condition read = converter.convertToEntityAttribute(converter.convertToDatabaseColumn(condition));
        assertThat(read.getOp()).isEqualTo(RuleGroup.UnionOperator.OR);
        Rule rule = read.getGroups().get(0).getRules().get(0);
        assertThat(rule.getOp()).isEqualTo(Rule.Operator.GT);
        // The label is dropped on write and reads back as null, while the rule's operator
        // survives.
        assertThat(rule.getPropertyLabel()).isNull();
        // A null condition is stored as null.
        assertThat(converter.convertToDatabaseColumn(null)).isNull();
    }

    @Test
    void listsAndSetsRoundTrip() {
        List<ParameterDTO> params = Collections.singletonList(new ParameterDTO().setName("id").setPosition(ParamPosition.HEADER)
                .setType(ParamType.Long).setChildren(Collections.singletonList(new ParameterDTO().setName("c"))));
        ParameterPersistenceConverters parameters = new ParameterPersistenceConverters();
        ParameterDTO read = parameters.convertToEntityAttribute(parameters.convertToDatabaseColumn(params)).get(0);
        assertThat(read.getPosition()).isEqualTo(ParamPosition.HEADER);
        // Nested children round-trip along with their parent.
        assertThat(read.getChildren().get(0).getName()).isEqualTo("c");
        // A null column reads back as an empty list, not null.
        assertThat(parameters.convertToEntityAttribute(null)).isEmpty();

        KeyValuePersistenceConverters keyValues = new KeyValuePersistenceConverters();
        KeyValue host = new KeyValue();
        host.setKey("host");
        host.setValue("a");
        KeyValue kv = keyValues.convertToEntityAttribute(keyValues.convertToDatabaseColumn(Collections.singletonList(host))).get(0);
        // Both key and value survive the list round trip.
        assertThat(kv.getKey()).isEqualTo("host");
        assertThat(kv.getValue()).isEqualTo("a");

        ListPersistenceConverters list = new ListPersistenceConverters();
        assertThat(list.convertToEntityAttribute(list.convertToDatabaseColumn(Arrays.asList("a", "b")))).containsExactly("a", "b");
        SetPersistenceConverters set = new SetPersistenceConverters();
        // containsOnly is used because the order of the set after a round trip is not checked.
        assertThat(set.convertToEntityAttribute(set.convertToDatabaseColumn(new LinkedHashSet<>(Arrays.asList("x", "y"))))).containsOnly("x", "y");
    }
}
