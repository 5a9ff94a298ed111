/*
 * Builds a Spring Data JPA Specification from a Condition made of rules and rule groups. Each rule
 * names a dotted property path, which becomes joins plus an attribute path, and an operator, which
 * becomes a criteria predicate once String values have been converted to Date or enum where the
 * attribute needs it. Rules in a group are combined by the group's operator, then with the
 * condition's own rules by the condition's operator. Each child condition from getConditions is
 * handled the same way, one level deep. The returned lambda also sets group-by paths and distinct
 * on the query.
 */
package com.bravara.cloud.orm.jpa.specification;

import com.bravara.cloud.orm.jpa.specification.bean.Condition;
import com.bravara.cloud.orm.jpa.specification.bean.Rule;
import com.bravara.cloud.orm.jpa.specification.bean.RuleGroup;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class DynamicSpecifications {
    private static final Logger log = LoggerFactory.getLogger(DynamicSpecifications.class);

    private static final String SHORT_DATE = "yyyy-MM-dd";
    private static final String LONG_DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME = "HH:mm:ss";

    /**
     * Joins created for dotted property paths default to LEFT joins.
     */
    public static <T> Specification<T> byCondition(Condition condition) {
        return byCondition(condition, JoinType.LEFT);
    }

    public static <T> Specification<T> byCondition(Condition condition, JoinType joinType) {
        Assert.notNull(condition, "Parameter condition can't be null.");
        // The intersection cast makes the returned lambda Serializable.
        return (Specification<T> & Serializable) (root, query, builder) -> {
            List<Predicate> predicatesUnion = Lists.newArrayList();
            // Each child condition adds at most one combined predicate, and the top condition then
            // adds its own; two children plus top-level rules give three entries.
            condition.getConditions().forEach(cond -> makeRuleGroup(predicatesUnion, cond, root, builder, joinType));
            makeRuleGroup(predicatesUnion, condition, root, builder, joinType);
            if (!CollectionUtils.isEmpty(predicatesUnion)) {
                // A single entry is returned as is, without the top operator.
                if (predicatesUnion.size() == 1) {
                    applyGroupByAndDistinct(root, query, condition);
                    return predicatesUnion.get(0);
                } else if (predicatesUnion.size() > 1) {
                    // A null operator defaults to AND. The top condition's operator is applied
                    // twice: inside makeRuleGroup to its own groups and rules, and here across the
                    // child results.
                    RuleGroup.UnionOperator union = condition.getOp() != null ? condition.getOp() : RuleGroup.UnionOperator.AND;
                    Predicate predicate = null;
                    switch (union) {
                        case AND:
                            predicate = builder.and(predicatesUnion.toArray(new Predicate[predicatesUnion.size()]));
                            break;
                        case OR:
                            predicate = builder.or(predicatesUnion.toArray(new Predicate[predicatesUnion.size()]));
                            break;
                    }
                    if (predicate != null) {
                        applyGroupByAndDistinct(root, query, condition);
                        return predicate;
                    }
                }
            }
            // With no predicates the specification matches every row through an always-true
            // conjunction, and group-by and distinct are still applied.
            applyGroupByAndDistinct(root, query, condition);
            return builder.conjunction();
        };
    }

    /**
     * 给规则组添加一类规则列表
     *
     * @param predicatesUnion
     * @param condition
     * @param root
     * @param builder
     * @param joinType
     * @param <T>
     */
    private static <T> void makeRuleGroup(List<Predicate> predicatesUnion, Condition condition, Root<T> root, CriteriaBuilder builder, JoinType joinType) {
        // Each non-empty group becomes one combined predicate in groupPredicates. The condition's
        // plain rules are added there one by one, and the list is then combined by the condition's
        // operator into a single entry of predicatesUnion. Example: group (a OR b), group (c AND
        // d) and rule e under AND give (a OR b) AND (c AND d) AND e.
        List<Predicate> groupPredicates = Lists.newArrayList();
        // 动态组规则获取
        for (RuleGroup group : condition.getGroups()) {
            // Groups whose rule list is null or empty are skipped.
            if (CollectionUtils.isEmpty(group.getRules()))
                continue;

            List<Predicate> predicates = Lists.newArrayList();
            group.getRules().forEach(rule -> toPredicates(predicates, rule, makePath(rule, root, joinType), builder));
            if (predicates.size() > 0) {
                RuleGroup.UnionOperator union = group.getOp() != null ? group.getOp() : RuleGroup.UnionOperator.AND;
                makeUnion(groupPredicates, predicates, union, builder);
            }
        }

        // 动态条件规则获取
        condition.getRules().forEach(rule -> toPredicates(groupPredicates, rule, makePath(rule, root, joinType), builder));
        if (groupPredicates.size() > 0) {
            RuleGroup.UnionOperator union = condition.getOp() != null ? condition.getOp() : RuleGroup.UnionOperator.AND;
            makeUnion(predicatesUnion, groupPredicates, union, builder);
        }
    }

    /**
     * 根据属性路径获取Path
     *
     * @param rule
     * @param root
     * @param joinType
     * @return
     */
    private static <T> Path makePath(Rule rule, Root<T> root, JoinType joinType) {
        Join join = null;
        // Example: "dept.company.name" joins dept and then company with the given join type and
        // reads name from the last join, while "code" reads directly from the root. Each rule
        // creates its own joins, so two rules on the same association produce two separate joins.
        String[] names = rule.getProperty().split("\\.");
        if (names.length > 1) join = applyJoin(names, root, joinType);
        return join != null ? join.get(names[names.length - 1]) : root.get(names[0]);
    }

    private static void makeUnion(List<Predicate> predicatesUnion, List<Predicate> predicates, RuleGroup.UnionOperator union, CriteriaBuilder builder) {
        switch (union) {
            case AND:
                predicatesUnion.add(builder.and(predicates.toArray(new Predicate[predicates.size()])));
                break;
            case OR:
                predicatesUnion.add(builder.or(predicates.toArray(new Predicate[predicates.size()])));
                break;
        }
    }

    /**
     * Joins every path segment except the last, which makePath reads as the attribute.
     */
    private static <T> Join applyJoin(String[] names, Root<T> root, JoinType joinType) {
        Join join = root.join(names[0], joinType);
        for (int i = 1; i < names.length - 1; i++) {
            join = join.join(names[i], joinType);
        }
        return join;
    }

    @SuppressWarnings("unchecked")
    private static void toPredicates(List<Predicate> predicates, Rule operatorRule, Path expression, CriteriaBuilder builder) {
        Class clazz = expression.getJavaType();
        Object value = operatorRule.getValue();
        // A non-Date value on a Date attribute must be a String or a collection of them, because it
        // is cast. The converted value is written back into the rule, so a second run sees it
        // already converted.
        if (Date.class.isAssignableFrom(clazz) && value != null && !value.getClass().equals(clazz)) {
            operatorRule.setValue(convertEach(value, DynamicSpecifications::convert2Date));
        } else if (Enum.class.isAssignableFrom(clazz) && value != null && !value.getClass().equals(clazz)) {
            operatorRule.setValue(convertEach(value, s -> convert2Enum(clazz, s)));
        }
        // Read again so the switch uses the converted value.
        value = operatorRule.getValue();

        switch (operatorRule.getOp()) {
            case EQ:
                predicates.add(builder.equal(expression, value));
                break;
            case NEQ:
                predicates.add(builder.notEqual(expression, value));
                break;
            // SLIKE, ELIKE and LIKE put the wildcard at the end, at the start or on both sides:
            // value "ab" gives "ab%", "%ab" and "%ab%".
            case SLIKE:
                predicates.add(builder.like(expression, value + "%"));
                break;
            case ELIKE:
                predicates.add(builder.like(expression, "%" + value));
                break;
            case LIKE:
                predicates.add(builder.like(expression, "%" + value + "%"));
                break;
            case GT:
                // Comparison operators need a Comparable value, such as a Number, a String or a
                // converted Date; any other value fails at this cast.
                predicates.add(builder.greaterThan(expression, (Comparable) value));
                break;
            case LT:
                predicates.add(builder.lessThan(expression, (Comparable) value));
                break;
            case GTE:
                predicates.add(builder.greaterThanOrEqualTo(expression, (Comparable) value));
                break;
            case LTE:
                predicates.add(builder.lessThanOrEqualTo(expression, (Comparable) value));
                break;
            case IN:
                // A Collection value becomes a multi-value IN list, and any other value becomes a
                // one-element IN.
                predicates.add(builder.and(value instanceof Collection ? expression.in((Collection<?>) value) : expression.in(value)));
                break;
            case NIN:
                // NIN is the negation of the same IN test.
                predicates.add(builder.not(value instanceof Collection ? expression.in((Collection<?>) value) : expression.in(value)));
                break;
            // ISEMPTY and ISNOTEMPTY apply to collection-valued attributes.
            case ISEMPTY:
                predicates.add(builder.isEmpty(expression));
                break;
            case ISNOTEMPTY:
                predicates.add(builder.isNotEmpty(expression));
                break;
            case ISNULL:
                predicates.add(builder.isNull(expression));
                break;
            case ISNOTNULL:
                predicates.add(builder.isNotNull(expression));
                break;
            case ISBOOLEAN:
                // Only Boolean true or the exact lowercase string "true" selects isTrue; anything
                // else, including null or "TRUE", selects isFalse.
                if ((value instanceof Boolean && (boolean) value) || (value instanceof String && "true".equals(value)))
                    predicates.add(builder.isTrue(expression));
                else
                    predicates.add(builder.isFalse(expression));
                break;
            case ISTRUE:
                predicates.add(builder.isTrue(expression));
                break;
            case ISFALSE:
                predicates.add(builder.isFalse(expression));
                break;
        }
    }

    /**
     * Each group-by name is walked from the root with get, not join, so "dept.name" becomes
     * root.get("dept").get("name"). Every return path of the specification calls this method, so
     * the condition's distinct flag always replaces any earlier setting.
     */
    private static <T> void applyGroupByAndDistinct(Root<T> root, CriteriaQuery<?> query, Condition condition) {
        List<Expression<?>> expGroupBys = Lists.newArrayList();
        condition.getGroupByNames().forEach(name -> {
            Path expGroupBy = null;
            String[] names = name.split("\\.");
            for (int i = 0; i < names.length; i++) {
                expGroupBy = (i == 0 ? root : expGroupBy).get(names[i]);
            }
            expGroupBys.add(expGroupBy);
        });
        // groupBy is called only when names exist, so an empty list leaves the query's grouping
        // untouched.
        if (expGroupBys.size() > 0) {
            query.groupBy(expGroupBys);
        }
        query.distinct(condition.isDistinct());
    }

    /**
     * Tries the date-only pattern, then date-time, then time-only, creating a new SimpleDateFormat
     * for each attempt so no formatter is shared between threads. If all three fail, the error is
     * logged and null is returned, so the rule then compares against null.
     */
    private static Date convert2Date(String dateString) {
        SimpleDateFormat sFormat = new SimpleDateFormat(SHORT_DATE);
        try {
            return sFormat.parse(dateString);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(LONG_DATE).parse(dateString);
            } catch (ParseException e1) {
                try {
                    return new SimpleDateFormat(TIME).parse(dateString);
                } catch (ParseException e2) {
                    log.error("Convert time is error! The dateString is {}.{}", dateString, e2.getMessage());
                    return null;
                }
            }
        }
    }

    private static Object convertEach(Object value, Function<String, Object> converter) {
        // A single value is cast to String and converted. In a collection only String items are
        // converted and other items are kept, so a list that mixes Date and String values still
        // works.
        if (!(value instanceof Collection)) return converter.apply((String) value);
        List<Object> converted = Lists.newArrayList();
        for (Object item : (Collection<?>) value) converted.add(item instanceof String ? converter.apply((String) item) : item);
        return converted;
    }

    private static <E extends Enum<E>> E convert2Enum(Class<E> enumClass, String enumString) {
        // An unknown name gives null instead of an exception.
        return EnumUtils.getEnum(enumClass, enumString);
    }
}
