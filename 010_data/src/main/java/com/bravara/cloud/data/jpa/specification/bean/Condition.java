/*
 * Builds an in-memory description of a query filter that is filled either by chained calls or from
 * "search_" HTTP request parameters. Single rules first collect in the rules list. and() or or()
 * then move the pending rules into one RuleGroup in groups. AND() or OR() then move the collected
 * groups, plus any rules still pending, into a nested Condition in conditions. Calls therefore
 * follow that order: rules, then and/or, then AND/OR. Distinct, group-by names and a remark travel
 * alongside the filter.
 */
package com.bravara.cloud.data.jpa.specification.bean;

import com.bravara.cloud.data.jpa.specification.bean.Rule.Operator;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.util.WebUtils;

/**
 * 条件参数
 */
@Getter
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class Condition implements Serializable {
    private static final long serialVersionUID = 4950188917289587920L;
    private static final String SEARCH_PREFIX = "search_";
    private static final String SEARCH_DELIMITER = "_";
    /**
     * Names of every Rule.Operator constant; parseParameter uses them to tell operator tokens
     * apart from property names.
     */
    private static final List<String> OPERATORS = Stream.of(Rule.Operator.values()).map(Enum<Rule.Operator>::name).collect(Collectors.toList());

    @Setter
    private List<Condition> conditions = new ArrayList<>();
    @Setter
    private List<RuleGroup> groups = new ArrayList<>();
    @Setter
    private List<Rule> rules = new ArrayList<>();
    @Setter
    private RuleGroup.UnionOperator op;
    @Setter
    private List<String> groupByNames = new ArrayList<>();
    @Setter
    private boolean distinct;
    @Setter
    private String remark;

    public static Condition build() {
        return new Condition();
    }

    /**
     * 动态条件查询
     *
     * @param request HttpServletRequest
     * @return Condition
     */
    public static Condition build(HttpServletRequest request) {
        // A null request yields an empty condition. Parameters with empty values are skipped. A
        // multi-valued parameter is joined with commas, which parseParameter later splits back
        // into a list. Each parameter becomes its own rule group.
        Condition condition = Condition.build();
        Optional.ofNullable(request).ifPresent(req ->
                WebUtils.getParametersStartingWith(req, SEARCH_PREFIX).entrySet().stream()
                        .filter(entry -> !ObjectUtils.isEmpty(entry.getValue()))
                        .forEach(entry -> parseParameter(condition, entry.getKey(), entry.getValue() instanceof String[]
                                ? String.join(",", (String[]) entry.getValue()) : (String) entry.getValue()))
        );
        return condition;
    }

    /**
     * 解析请求参数
     * <p>
     *
     * @param condition   Condition
     * @param paramName   String
     * @param paramValue  String
     */
    private static void parseParameter(Condition condition, String paramName, String paramValue) {
        // The key arrives with the "search_" prefix already stripped, so
        // "search_LIKE_EQ_name_code_OR" gives the tokens LIKE, EQ, name, code, OR. This yields
        // name LIKE and code EQ, grouped with OR.
        String[] names = StringUtils.splitByWholeSeparator(paramName, SEARCH_DELIMITER);
        if (names.length == 0) return;
        // Operator tokens are collected in order. Any other token becomes a property only once at
        // least one operator has been seen, so property tokens before the first operator are
        // dropped.
        List<Operator> operators = new ArrayList<>();
        RuleGroup.UnionOperator unionOperator = null;
        int i = 0;

        for (String name : names) {
            if (OPERATORS.contains(name)) {
                operators.add(Operator.valueOf(name));
            } else if (RuleGroup.UnionOperator.OR.name().equals(name) || RuleGroup.UnionOperator.AND.name().equals(name)) {
                unionOperator = RuleGroup.UnionOperator.valueOf(name);
            } else if (CollectionUtils.isNotEmpty(operators)) {
                // The i-th property takes the i-th operator, or the last operator if there are
                // fewer: "EQ_a_b" makes both a and b EQ. A value containing a comma becomes an
                // untrimmed list; any other value is trimmed.
                condition.getRules().add(new Rule().setProperty(name)
                        .setOp(i < operators.size() ? operators.get(i) : operators.get(operators.size() - 1))
                        .setValue(paramValue.contains(",") ? Arrays.asList(paramValue.split(",")) : paramValue.trim()));
                i++;
            }
        }

        // Without an OR token the group defaults to AND. If no rule was added, and()/or() finds
        // nothing pending and adds no group.
        if (RuleGroup.UnionOperator.OR.equals(unionOperator)) {
            condition.or();
        } else {
            condition.and();
        }
    }

    /**
     * Every rule builder below appends to the pending rules list and returns this, so calls can be
     * chained before and()/or().
     */
    public Condition eq(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.EQ).setValue(value));
        return this;
    }

    public Condition ne(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.NEQ).setValue(value));
        return this;
    }

    public Condition slike(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.SLIKE).setValue(value));
        return this;
    }

    public Condition elike(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ELIKE).setValue(value));
        return this;
    }

    public Condition like(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.LIKE).setValue(value));
        return this;
    }

    public Condition gt(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.GT).setValue(value));
        return this;
    }

    public Condition lt(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.LT).setValue(value));
        return this;
    }

    public Condition gte(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.GTE).setValue(value));
        return this;
    }

    public Condition lte(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.LTE).setValue(value));
        return this;
    }

    /**
     * Adds two strict rules on the same property, so both bounds are excluded: between("age", 18,
     * 30) means age > 18 and age < 30.
     */
    public Condition between(String property, Object lo, Object hi) {
        rules.add(new Rule().setProperty(property).setOp(Operator.GT).setValue(lo));
        rules.add(new Rule().setProperty(property).setOp(Operator.LT).setValue(hi));
        return this;
    }

    /**
     * The whole collection is stored as the single value of one IN rule.
     */
    public Condition in(String property, Collection<?> values) {
        rules.add(new Rule().setProperty(property).setOp(Operator.IN).setValue(values));
        return this;
    }

    public Condition notIn(String property, Collection<?> values) {
        rules.add(new Rule().setProperty(property).setOp(Operator.NIN).setValue(values));
        return this;
    }

    /**
     * The null, empty and true/false checks carry no value; only the property and the operator are
     * set.
     */
    public Condition isEmpty(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISEMPTY));
        return this;
    }

    public Condition isNotEmpty(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISNOTEMPTY));
        return this;
    }

    public Condition isNull(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISNULL));
        return this;
    }

    public Condition isNotNull(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISNOTNULL));
        return this;
    }

    public Condition isBoolean(String property, Object value) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISBOOLEAN).setValue(value));
        return this;
    }

    public Condition isTrue(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISTRUE));
        return this;
    }

    public Condition isFalse(String property) {
        rules.add(new Rule().setProperty(property).setOp(Operator.ISFALSE));
        return this;
    }

    /**
     * Closes the pending rules into an AND group; the upper-case AND()/OR() act one level higher,
     * on groups.
     */
    public Condition and() {
        return setRule(RuleGroup.UnionOperator.AND);
    }

    public Condition or() {
        return setRule(RuleGroup.UnionOperator.OR);
    }

    public Condition AND() {
        return setRuleGroup(RuleGroup.UnionOperator.AND);
    }

    public Condition OR() {
        return setRuleGroup(RuleGroup.UnionOperator.OR);
    }

    /**
     * With no pending rules this does nothing. Otherwise the pending rules are passed through
     * BeanConvertKit.convert into the new group, and then the rules field is cleared for the next
     * group.
     */
    public Condition setRule(RuleGroup.UnionOperator op) {
        if (CollectionUtils.isNotEmpty(rules)) {
            groups.add(new RuleGroup().setRules(BeanConvertKit.convert(rules, Rule.class)).setOp(op));
            rules.clear();
        }
        return this;
    }

    /**
     * Example: eq("a",1).and().eq("b",2).or().AND() puts one nested Condition into conditions,
     * holding two groups and op AND. With no groups collected, only this condition's own op is
     * set.
     */
    public Condition setRuleGroup(RuleGroup.UnionOperator op) {
        if (CollectionUtils.isNotEmpty(groups)) {
            conditions.add(new Condition().setGroups(BeanConvertKit.convert(groups, RuleGroup.class))
                    .setRules(BeanConvertKit.convert(rules, Rule.class)).setOp(op));
            groups.clear();
            rules.clear();
        } else {
            op(op);
        }
        return this;
    }

    public Condition op(RuleGroup.UnionOperator operator) {
        this.op = operator;
        return this;
    }

    /**
     * Sets the flag only; nothing here can reset it except the generated setter.
     */
    public Condition distinct() {
        this.distinct = true;
        return this;
    }

    /**
     * Names are appended in call order, and duplicates are kept.
     */
    public Condition groupBy(String property) {
        groupByNames.add(property);
        return this;
    }
}
