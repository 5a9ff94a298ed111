/*
 * Builds a tree of query filter criteria from property/operator/value rules. Fluent methods such
 * as eq or in add rules to the current instance. and() or or() wraps the pending rules into a rule
 * group and returns a fresh instance that shares the same groups and conditions lists. AND() or
 * OR() does the same one level up, wrapping the groups into a nested condition. Callers must keep
 * the instance each of these returns, since the old one still holds its pending rules and flags.
 * NEW(request) fills a condition from prefixed request parameters whose names encode operator and
 * field.
 */
package com.bravara.cloud.orm.jpa.specification.bean;

import com.bravara.cloud.kit.StringKit;
import com.bravara.cloud.orm.jpa.specification.bean.Rule.Operator;
import com.bravara.cloud.orm.jpa.specification.bean.RuleGroup.UnionOperator;
import com.google.common.base.Splitter;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.WebUtils;

@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class Condition implements Serializable {
    private static final long serialVersionUID = 4950188917289587920L;
    /**
     * NEW(request) reads only request parameters with this prefix; WebUtils strips it, so
     * search_EQ_name arrives as the key EQ_name.
     */
    private static final String SEARCH_PREFIX = "search_";

    /**
     * Nested conditions built by AND() and OR(); the instances returned by and(), or(), AND() and
     * OR() share this list object with the one they came from.
     */
    private List<Condition> conditions = new ArrayList<>();
    // 规则组集合
    private List<RuleGroup> groups = new ArrayList<>();
    // 规则集合
    private List<Rule> rules = new ArrayList<>();
    // 条件表达式
    private RuleGroup.UnionOperator op;
    // 分组
    private List<String> groupByNames = new ArrayList<>();
    // 是否开起distinct
    private boolean distinct;
    // 备注
    private String remark;

    public Condition(List<RuleGroup> groups, List<Rule> rules, RuleGroup.UnionOperator op) {
        this.groups = groups;
        this.rules = rules;
        this.op = op;
    }

    /**
     * Used by and() and or(): only the shared conditions and groups lists are taken, so rules, op,
     * groupByNames, distinct and remark start again from their initial values.
     */
    public Condition(List<Condition> conditions, List<RuleGroup> groups) {
        this.conditions = conditions;
        this.groups = groups;
    }

    public Condition(List<Rule> rules, RuleGroup.UnionOperator op) {
        this.rules = rules;
        this.op = op;
    }

    public Condition(List<RuleGroup> groups) {
        this.groups = groups;
    }

    public static Condition NEW() {
        return new Condition();
    }

    /**
     * Each key after the prefix is read as operator_field, e.g. LIKE_name with value "a, b"
     * becomes a LIKE rule on name with the list [a, b]. A field part holding a union name past its
     * first character goes through parseFiledName instead. A null request gives an empty
     * condition.
     */
    public static Condition NEW(HttpServletRequest request) {
        Condition condition = NEW();
        if (null != request) {
            Map<String, Object> searchParams = WebUtils.getParametersStartingWith(request, SEARCH_PREFIX);
            for (String key : searchParams.keySet()) {
                // A parameter sent more than once arrives as String[] and is joined with commas,
                // so it is split back into a list value below.
                String value = searchParams.get(key) instanceof String[]
                        ? String.join(",", (String[]) searchParams.get(key)) : (String) searchParams.get(key);
                if (StringKit.isBlank(value)) continue;
                String filedName = StringUtils.substringAfter(key, "_");
                // valueOf throws IllegalArgumentException when the text before the first
                // underscore names no Operator constant, which aborts the whole parse.
                Rule.Operator operator = Rule.Operator.valueOf(StringUtils.substringBefore(key, "_"));
                // indexOf > 0 is a substring test, so a union name anywhere after the first
                // character triggers it, even inside a longer word; parseFiledName then decides on
                // whole tokens.
                if (StringUtils.indexOf(filedName, RuleGroup.UnionOperator.OR.getName()) > 0 || StringUtils.indexOf(filedName, RuleGroup.UnionOperator.AND.getName()) > 0) {
                    condition = parseFiledName(condition, filedName, operator, value);
                } else {
                    condition.getRules().add(Rule.builder()
                            .property(filedName)
                            .op(operator)
                            .value(value.contains(",") ? Splitter.on(",").trimResults().splitToList(value) : value.trim())
                            .build());
                }
            }
        }
        return condition;
    }

    /**
     * Splits the field part on underscores, and each token that is not exactly a union name
     * becomes a rule with the shared operator and value. Rules gathered earlier are first sealed
     * as an AND group. The returned instance replaces the caller's condition, so later parameters
     * land in a fresh rule list.
     */
    private static Condition parseFiledName(Condition condition, String filedName, Rule.Operator operator, String value) {
        String[] names = StringUtils.splitByWholeSeparator(filedName, "_");
        if (names.length == 0) return condition;

        condition = condition.and();
        RuleGroup.UnionOperator union = null;
        // When several union tokens appear, the last one decides the group's operator.
        for (String name : names) {
            if (!RuleGroup.UnionOperator.OR.getName().equals(name) && !RuleGroup.UnionOperator.AND.getName().equals(name))
                condition.getRules().add(Rule.builder()
                        .property(name)
                        .op(operator)
                        .value(value.contains(",") ? Splitter.on(",").trimResults().splitToList(value) : value.trim())
                        .build());
            else union = RuleGroup.UnionOperator.valueOf(name);
        }
        // If no token equals a union name exactly, the new rules stay pending on the returned
        // instance until a later and() or or() seals them.
        if (null != union) {
            if (UnionOperator.AND.equals(union)) condition = condition.and();
            else if (UnionOperator.OR.equals(union)) condition = condition.or();
        }
        return condition;
    }

    public Condition eq(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.EQ)
                .value(value)
                .build());
        return this;
    }

    public Condition ne(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.NEQ)
                .value(value)
                .build());
        return this;
    }

    public Condition slike(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.SLIKE)
                .value(value)
                .build());
        return this;
    }

    public Condition elike(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ELIKE)
                .value(value)
                .build());
        return this;
    }

    public Condition like(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.LIKE)
                .value(value)
                .build());
        return this;
    }

    public Condition gt(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.GT)
                .value(value)
                .build());
        return this;
    }

    public Condition lt(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.LT)
                .value(value)
                .build());
        return this;
    }

    public Condition ge(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.GTE)
                .value(value)
                .build());
        return this;
    }

    public Condition le(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.LTE)
                .value(value)
                .build());
        return this;
    }

    /**
     * Uses GT and LT rather than GTE and LTE: between("age", 18, 30) adds age GT 18 and age LT 30,
     * so each endpoint falls under the strict operators.
     */
    public Condition between(String property, Object lo, Object hi) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.GT)
                .value(lo)
                .build());
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.LT)
                .value(hi)
                .build());
        return this;
    }

    public Condition in(String property, Collection<?> values) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.IN)
                .value(values)
                .build());
        return this;
    }

    public Condition notIn(String property, Collection<?> values) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.NIN)
                .value(values)
                .build());
        return this;
    }

    /**
     * No value is set for this operator; the same holds for isNotEmpty, isNull, isNotNull, isTrue
     * and isFalse.
     */
    public Condition isEmpty(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISEMPTY)
                .build());
        return this;
    }

    public Condition isNotEmpty(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISNOTEMPTY)
                .build());
        return this;
    }

    public Condition isNull(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISNULL)
                .build());
        return this;
    }

    public Condition isNotNull(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISNOTNULL)
                .build());
        return this;
    }

    public Condition isBoolean(String property, Object value) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISBOOLEAN)
                .value(value)
                .build());
        return this;
    }

    public Condition isTrue(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISTRUE)
                .build());
        return this;
    }

    public Condition isFalse(String property) {
        rules.add(Rule.builder()
                .property(property)
                .op(Operator.ISFALSE)
                .build());
        return this;
    }

    /**
     * With pending rules, wraps them into an AND group on the shared groups list and returns a new
     * instance with an empty rule list. With none, it returns this and adds no empty group; or()
     * differs only in the group's operator.
     */
    public Condition and() {
        if (rules.size() > 0) {
            groups.add(new RuleGroup(rules, UnionOperator.AND));
            return new Condition(conditions, groups);
        }
        return this;
    }

    public Condition or() {
        if (rules.size() > 0) {
            groups.add(new RuleGroup(rules, UnionOperator.OR));
            return new Condition(conditions, groups);
        }
        return this;
    }

    /**
     * With at least one group, packs the groups and any unsealed rules into a nested AND condition
     * on the shared conditions list. It then returns an instance that holds only that list and
     * starts with a new empty groups list.
     */
    public Condition AND() {
        if (groups.size() > 0) {
            conditions.add(new Condition(groups, rules, UnionOperator.AND));
            Condition condition = new Condition();
            condition.setConditions(conditions);
            return condition;
        }
        return this;
    }

    public Condition OR() {
        if (groups.size() > 0) {
            conditions.add(new Condition(groups, rules, UnionOperator.OR));
            Condition condition = new Condition();
            condition.setConditions(conditions);
            return condition;
        }
        return this;
    }

    /**
     * Sets the flag on this instance only; instances later returned by and(), or(), AND() or OR()
     * start with distinct false, and groupBy names are likewise not carried over.
     */
    public Condition distinct() {
        this.distinct = true;
        return this;
    }

    public Condition groupBy(String property) {
        getGroupByNames().add(property);
        return this;
    }
}
