/*
 * Turns a Condition tree into a JPA Criteria Specification. byCondition returns a lambda that,
 * when Spring Data invokes it, has makeRuleGroup build one predicate per direct sub-condition and
 * one for the root condition, then joins them with the root condition's operator. makeRuleGroup
 * resolves each rule's dotted property through makePath, converts the rule with toPredicates, and
 * folds the results with addUnionPredicates. Every return path also applies the root condition's
 * group-by names and distinct flag to the query.
 */
package com.bravara.cloud.data.jpa.specification;

import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.data.jpa.specification.bean.Rule;
import com.bravara.cloud.data.jpa.specification.bean.RuleGroup;
import com.bravara.cloud.kit.CastUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.Assert;

/**
 * 动态查询条件
 */
public class DynamicSpecifications {
    private static final Logger log = LoggerFactory.getLogger(DynamicSpecifications.class);
    /**
     * Largest number of values put in one IN list; addInPredicates splits longer lists into chunks
     * of this size.
     */
    private static final int MAX_IN_COUNT = 600;

    public static <T> Specification<T> byCondition(final Condition condition) {
        return byCondition(condition, JoinType.LEFT);
    }

    public static <T> Specification<T> byCondition(final Condition condition, final JoinType joinType) {
        Assert.notNull(condition, "Parameter condition can't be null");
        // The intersection cast adds Serializable to the lambda's type.
        return (Specification<T> & Serializable) (root, query, builder) -> {
            // union conditions
            List<Predicate> predicatesUnion = new ArrayList<>();
            // sub conditions
            condition.getConditions().forEach(cond -> makeRuleGroup(predicatesUnion, cond, root, builder, joinType));
            // root conditions
            makeRuleGroup(predicatesUnion, condition, root, builder, joinType);

            // Each makeRuleGroup call adds at most one entry, so the list holds one predicate per
            // condition that produced rules; only one level of sub-conditions is read, since
            // makeRuleGroup does not visit a condition's own conditions.
            if (CollectionUtils.isNotEmpty(predicatesUnion)) {
                // union size is 1
                if (predicatesUnion.size() == 1) {
                    applyGroupByAndDistinct(root, query, condition);
                    return predicatesUnion.get(0);
                }
                // more than 1
                else if (predicatesUnion.size() > 1) {
                    // A null root operator means AND, so a sub-condition giving status = A and a
                    // root giving age > 18 combine to both being required.
                    RuleGroup.UnionOperator union = condition.getOp() != null ?
                            condition.getOp() :
                            RuleGroup.UnionOperator.AND;

                    Predicate predicate = null;
                    switch (union) {
                        case AND:
                            predicate = builder.and(predicatesUnion.toArray(new Predicate[0]));
                            break;
                        case OR:
                            predicate = builder.or(predicatesUnion.toArray(new Predicate[0]));
                            break;
                        default:
                            break;
                    }

                    if (predicate != null) {
                        applyGroupByAndDistinct(root, query, condition);
                        return predicate;
                    }
                }
            }

            // Reached when nothing produced a predicate or the root operator is neither AND nor
            // OR; conjunction is always true, so the query is left unfiltered.
            applyGroupByAndDistinct(root, query, condition);
            return builder.conjunction();
        };
    }

    /**
     * Each non-empty group becomes one predicate under the group's operator, the condition's own
     * rules sit beside them, and the whole set is folded with the condition's operator into one
     * entry; a condition with no rules adds nothing.
     */
    private static <T> void makeRuleGroup(List<Predicate> predicatesUnion, Condition condition,
                                          Root<T> root, CriteriaBuilder builder, JoinType joinType) {
        List<Predicate> subPredicates = new ArrayList<>();

        // make rules from groups
        for (RuleGroup group : condition.getGroups()) {
            if (CollectionUtils.isEmpty(group.getRules())) {
                continue;
            }

            List<Predicate> groupPredicates = new ArrayList<>();
            group.getRules().forEach(rule ->
                    toPredicates(groupPredicates, rule, makePath(rule, root, joinType), builder));

            if (groupPredicates.size() > 0) {
                RuleGroup.UnionOperator union = group.getOp() != null ?
                        group.getOp() :
                        RuleGroup.UnionOperator.AND;
                addUnionPredicates(subPredicates, groupPredicates, union, builder);
            }
        }

        // make rules from rule
        condition.getRules().forEach(rule ->
                toPredicates(subPredicates, rule, makePath(rule, root, joinType), builder));

        if (subPredicates.size() > 0) {
            RuleGroup.UnionOperator union = condition.getOp() != null ?
                    condition.getOp() :
                    RuleGroup.UnionOperator.AND;
            addUnionPredicates(predicatesUnion, subPredicates, union, builder);
        }
    }

    /**
     * For dept.manager.name this joins dept from the root, then manager, and reads name from the
     * last join; a property without dots is read straight from the root. Every root.join call adds
     * a new join, so rules on dept.x and dept.y join dept twice.
     */
    private static <T> Path<?> makePath(Rule rule, Root<T> root, JoinType joinType) {
        Join<?, ?> join = null;
        String[] names = rule.getProperty().split("\\.");
        if (names.length > 1) {
            // join
            join = applyJoin(names, root, joinType);
        }

        return join != null ?
                join.get(names[names.length - 1]) :
                root.get(names[0]);
    }

    /**
     * Folds the list into one AND or OR predicate and appends it; any other operator appends
     * nothing.
     */
    private static void addUnionPredicates(List<Predicate> predicatesUnion, List<Predicate> predicates,
                                           RuleGroup.UnionOperator union, CriteriaBuilder builder) {
        switch (union) {
            case AND:
                predicatesUnion.add(builder.and(predicates.toArray(new Predicate[0])));
                break;
            case OR:
                predicatesUnion.add(builder.or(predicates.toArray(new Predicate[0])));
                break;
            default:
                break;
        }
    }

    /**
     * join
     */
    private static <T> Join<?, ?> applyJoin(String[] names, Root<T> root, JoinType joinType) {
        Join<?, ?> join = root.join(names[0], joinType);
        // Joins every segment but the last, which makePath reads as an attribute; segment 0 is
        // already joined from the root.
        for (int i = 1; i < names.length - 1; i++) {
            join = join.join(names[i], joinType);
        }

        return join;
    }

    /**
     * rule 转 predicate
     */
    @SuppressWarnings("unchecked")
    private static void toPredicates(List<Predicate> predicates, Rule operatorRule,
                                     Path expression, CriteriaBuilder builder) {
        // Values are converted to the attribute's type. A Date attribute takes a string or a list of
        // strings parsed by convert2Date, and an enum attribute takes a name or a list of names.
        Class<?> clazz = expression.getJavaType();
        // A value already of the attribute's exact class is left as is; an enum name matching no
        // constant, or a date string matching no pattern, becomes null.
        Object obj = operatorRule.getValue();
        if (Date.class.isAssignableFrom(clazz)
                && obj != null
                && !obj.getClass().equals(clazz)) {
            if (List.class.isAssignableFrom(obj.getClass())) {
                obj = ((List) obj).stream()
                        .map(v -> convert2Date((String) CastUtils.cast(v)))
                        .collect(Collectors.toList());
            } else {
                obj = convert2Date((String) CastUtils.cast(obj));
            }
        } else if (Enum.class.isAssignableFrom(clazz)
                && obj != null
                && !obj.getClass().equals(clazz)) {
            if (List.class.isAssignableFrom(obj.getClass())) {
                obj = ((List) obj).stream()
                        .map(v -> convert2Enum((Class) clazz, (String) CastUtils.cast(v)))
                        .collect(Collectors.toList());
            } else {
                obj = convert2Enum((Class) clazz, (String) CastUtils.cast(obj));
            }
        }

        switch (operatorRule.getOp()) {
            case EQ:
                predicates.add(builder.equal(expression, obj));
                break;
            case NEQ:
                predicates.add(builder.notEqual(expression, obj));
                break;
            case SLIKE:
                // Patterns are built by concatenation: value ab gives ab% here, %ab for ELIKE and
                // %ab% for LIKE, and a null value becomes the text null.
                predicates.add(builder.like(expression, obj + "%"));
                break;
            case ELIKE:
                predicates.add(builder.like(expression, "%" + obj));
                break;
            case LIKE:
                predicates.add(builder.like(expression, "%" + obj + "%"));
                break;
            case GT:
                // Comparison operators need a Comparable value of the attribute's type, such as a
                // converted Date.
                predicates.add(builder.greaterThan(expression, (Comparable) obj));
                break;
            case LT:
                predicates.add(builder.lessThan(expression, (Comparable) obj));
                break;
            case GTE:
                predicates.add(builder.greaterThanOrEqualTo(expression, (Comparable) obj));
                break;
            case LTE:
                predicates.add(builder.lessThanOrEqualTo(expression, (Comparable) obj));
                break;
            case IN:
            case NIN:
                addInPredicates(predicates, operatorRule.getOp(), obj, expression, builder);
                break;
            case ISEMPTY:
                predicates.add(builder.isEmpty((Expression<Collection<?>>) expression));
                break;
            case ISNOTEMPTY:
                predicates.add(builder.isNotEmpty((Expression<Collection<?>>) expression));
                break;
            case ISNULL:
                predicates.add(builder.isNull(expression));
                break;
            case ISNOTNULL:
                predicates.add(builder.isNotNull(expression));
                break;
            case ISBOOLEAN:
                // Read as (Boolean true) or (text "true"): only those select isTrue, while false,
                // null, "TRUE" and anything else select isFalse.
                if (obj instanceof Boolean && (Boolean) obj || "true".equals(obj)) {
                    predicates.add(builder.isTrue((Expression<Boolean>) expression));
                } else {
                    predicates.add(builder.isFalse((Expression<Boolean>) expression));
                }
                break;
            case ISTRUE:
                predicates.add(builder.isTrue((Expression<Boolean>) expression));
                break;
            case ISFALSE:
                predicates.add(builder.isFalse((Expression<Boolean>) expression));
                break;
            default:
                break;
        }
    }

    /**
     * in | not in
     */
    @SuppressWarnings("unchecked")
    private static void addInPredicates(List<Predicate> predicates, Rule.Operator operator, Object obj,
                                        Path<?> expression, CriteriaBuilder builder) {
        // Any operator other than IN or NIN fails this state check.
        Assert.state(Rule.Operator.IN.equals(operator) || Rule.Operator.NIN.equals(operator), "仅支持 IN、NIN 操作符");
        // Optional.of throws NullPointerException on a null value. A list over MAX_IN_COUNT is
        // split, so 1300 values give chunks of 600, 600 and 100; IN ORs the chunks, while NIN
        // negates each chunk and ANDs the negations, which equals one not-in over the whole list.
        Optional.of(obj)
                .filter(v -> v instanceof List)
                .map(List.class::cast)
                .filter(list -> list.size() > MAX_IN_COUNT)
                .map(list -> {
                    List<Predicate> subPredicates = new ArrayList<>();

                    int size = list.size();
                    for (int i = 0; i < size; i += MAX_IN_COUNT) {
                        Predicate inPredicate = expression.in(list.subList(i, Math.min(i + MAX_IN_COUNT, size)));
                        subPredicates.add(
                                Optional.of(operator)
                                        .filter(Rule.Operator.IN::equals)
                                        .map(op -> builder.and(inPredicate))
                                        .orElse(builder.not(inPredicate))
                        );
                    }

                    addUnionPredicates(predicates, subPredicates, Optional.of(operator)
                            .filter(Rule.Operator.IN::equals).map(op -> RuleGroup.UnionOperator.OR)
                            .orElse(RuleGroup.UnionOperator.AND), builder);

                    return true;
                })
                .orElseGet(() -> {
                    // A list of at most MAX_IN_COUNT values, or any non-list value, becomes a
                    // single in or not-in predicate.
                    predicates.add(Optional.of(operator)
                            .filter(Rule.Operator.IN::equals)
                            .map(op -> builder.and(expression.in(obj)))
                            .orElse(builder.not(expression.in(obj))));
                    return true;
                });
    }

    /**
     * apply group by and distinct
     */
    private static <T> void applyGroupByAndDistinct(Root<T> root, CriteriaQuery<?> query, Condition condition) {
        // 分组
        List<Expression<?>> expGroupBys = new ArrayList<>();
        // Group-by names follow the dotted path with get rather than joins, so a.b resolves to
        // root.get(a).get(b).
        condition.getGroupByNames().forEach(name -> {
            Path<?> expGroupBy = null;
            String[] names = name.split("\\.");
            for (int i = 0; i < names.length; i++) {
                expGroupBy = (i == 0 ? root : expGroupBy).get(names[i]);
            }
            expGroupBys.add(expGroupBy);
        });

        // groupBy is only called when at least one name exists, while the distinct flag below is
        // set on every call from the condition.
        if (expGroupBys.size() > 0) {
            query.groupBy(expGroupBys);
        }

        // 排重
        query.distinct(condition.isDistinct());
    }

    /**
     * 日期转换
     */
    private static Date convert2Date(String dateString) {
        // Tries date-time, then date only, then time only, with a fresh SimpleDateFormat each time
        // since that class is not thread-safe; when all three fail the error is logged and null is
        // returned.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sFormat.parse(dateString);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            } catch (ParseException e1) {
                try {
                    return new SimpleDateFormat("HH:mm:ss").parse(dateString);
                } catch (ParseException e2) {
                    log.error(String.format("parser %s to Date fail", dateString), e2);
                    return null;
                }
            }
        }
    }


    /**
     * enum 转换
     */
    private static <E extends Enum<E>> E convert2Enum(Class<E> enumClass, String enumString) {
        // EnumUtils.getEnum returns null when the name matches no constant.
        return EnumUtils.getEnum(enumClass, enumString);
    }
}
