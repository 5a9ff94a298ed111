/*
 * Tests monitoring rules against an object, or against the elements of a collection, by reading
 * field values through reflection. matchRule follows dotted property paths into nested fields. It
 * then either compares each element's field (valRuleValue) or an aggregate such as size, length,
 * sum, average, max or min (valRuleMoreValue) against a string threshold through compare. Rule
 * groups attached to a rule first narrow the collection in filterCollection. matchRules joins a
 * rule list with AND or OR after dropping excluded properties, and validate reports true only when
 * no sub-condition fails and neither the AND groups nor the rules match.
 */
package com.bravara.cloud.core.resolver;

import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.kit.ObjectKit;
import com.bravara.cloud.kit.reflection.ReflectionKit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleValidateResolver {

    /**
     * Element kinds that measure or aggregate over a collection and are routed to
     * valRuleMoreValue; VALUE and any other element go to valRuleValue.
     */
    private static final List<Rule.GetValue> ELEMENTS = Arrays.asList(Rule.GetValue.SIZE, Rule.GetValue.LENGTH, Rule.GetValue.SUM, Rule.GetValue.AVG, Rule.GetValue.MAX, Rule.GetValue.MIN);

    /**
     * 构建规则
     *
     * @param property  属性名称
     * @param element   getValue
     * @param operator  op
     * @param threshold 阈值
     * @param groups    rulegroups
     * @return rule
     */
    private static Rule buildRule(String property, Rule.GetValue element, Rule.Operator operator, String threshold, List<RuleGroup> groups) {
        // A new Rule is made each time, so rewriting the property path for recursion leaves the
        // caller's rule unchanged.
        return new Rule().setProperty(property).setElement(element).setOp(operator).setThreshold(threshold).setGroups(groups);
    }

    /**
     * 规则验证
     *
     * @param source       对象
     * @param condition    规则
     * @param excludeRules 排除在外
     * @return boolean
     */
    private static boolean validate(Object source, Condition condition, String... excludeRules) {
        // Nested conditions are checked first and recursively; one failing sub-condition fails the
        // whole condition before its own groups or rules are looked at.
        if (!condition.getConditions().stream().allMatch(con -> validate(source, con, excludeRules))) {
            return false;
        }
        // A condition without an operator joins its groups and rules with AND.
        RuleGroup.UnionOperator groupOp = Objects.nonNull(condition.getOp()) ? condition.getOp() : RuleGroup.UnionOperator.AND;
        for (RuleGroup ruleGroup : condition.getGroups()) {
            // A group without an operator is given AND in place, so the Condition passed in is
            // modified.
            if (Objects.isNull(ruleGroup.getOp())) {
                ruleGroup.setOp(RuleGroup.UnionOperator.AND);
            }
            // Groups count only under AND, where any matching group fails the condition; under OR
            // the groups are skipped.
            if (groupOp.equals(RuleGroup.UnionOperator.AND) && matchRules(source, ruleGroup.getRules(), ruleGroup.getOp(), excludeRules)) {
                return false;
            }
        }
        // Rules here describe what must not happen: the condition passes when they do not match,
        // and an empty or fully excluded rule list passes.
        return !matchRules(source, condition.getRules(), groupOp, excludeRules);
    }

    /**
     * 单规则验证
     *
     * @param source        源对象
     * @param property      属性名称
     * @param operator      op
     * @param threshold     阈值
     * @param unionOperator op
     * @return 布尔值
     */
    protected static boolean simpleMatchRule(Object source, String property, Rule.Operator operator, String threshold, RuleGroup.UnionOperator unionOperator) {
        // Builds a plain VALUE rule with no groups, so the property is compared directly on the
        // source or on each of its elements.
        return matchRule(source, buildRule(property, Rule.GetValue.VALUE, operator, threshold, null), unionOperator);
    }

    /**
     * 复合规则块验证
     *
     * @param source        源对象
     * @param rules         规则
     * @param unionOperator union op
     * @return 布尔值
     */
    protected static boolean matchRules(Object source, List<Rule> rules, RuleGroup.UnionOperator unionOperator) {
        // Passes an empty exclusion list, so every rule is kept.
        return matchRules(source, rules, unionOperator, ArrayUtils.EMPTY_STRING_ARRAY);
    }

    /**
     * 复合规则块验证
     *
     * @param source        源对象
     * @param rules         规则
     * @param unionOperator union op
     * @param excludeRules  排除在外
     * @return 布尔值
     */
    protected static boolean matchRules(Object source, List<Rule> rules, RuleGroup.UnionOperator unionOperator, String... excludeRules) {
        // Rules whose full property path equals an excluded name are dropped; a new list is
        // collected, so the caller's list is not changed.
        rules = rules.stream().filter(rule -> !Arrays.asList(excludeRules).contains(rule.getProperty())).collect(Collectors.toList());
        // No remaining rules means no match under both AND and OR, although allMatch on an empty
        // stream would give true.
        if (CollectionUtils.isEmpty(rules)) {
            return false;
        }
        // The same operator is passed down, so it also decides whether every element or any
        // element of a collection must meet each rule.
        if (unionOperator.equals(RuleGroup.UnionOperator.AND)) {
            return rules.stream().allMatch(rule -> matchRule(source, rule, unionOperator));
        } else {
            return rules.stream().anyMatch(rule -> matchRule(source, rule, unionOperator));
        }
    }

    /**
     * 单规则验证
     *
     * @param source        源对象
     * @param rule          规则
     * @param unionOperator 联合操作
     * @return 布尔值
     */
    protected static boolean matchRule(Object source, Rule rule, RuleGroup.UnionOperator unionOperator) {
        // The path is split at each dot, for example "order.items.price" becomes three names; the
        // limit of -1 keeps trailing empty parts.
        String[] names = rule.getProperty().split("\\.", -1);
        if (names.length > 1) { // 嵌套对象验证
            // Steps into the first field and recurses with the rest of the path, so
            // "order.items.price" reads order, then items, then compares price.
            return matchRule(ReflectionKit.getFieldValue(source, names[0]), buildRule(StringUtils.substringAfter(rule.getProperty(), "."), rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), unionOperator);
        } else if (ELEMENTS.contains(rule.getElement())) {
            // Aggregate rules are rebuilt with the last path name, keeping operator, threshold and
            // groups.
            return valRuleMoreValue(source, buildRule(names[0], rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), unionOperator);
        }
        return valRuleValue(source, rule, unionOperator);
    }

    private static boolean valRuleValue(Object source, Rule rule, RuleGroup.UnionOperator unionOperator) {
        Collection collection;
        // When groups are present, only elements that pass them are tested.
        if (CollectionUtils.isNotEmpty(rule.getGroups())) { // 过滤集合
            collection = filterCollection(source, rule.getGroups());
        } else {
            collection = ObjectKit.objectToCollection(source);
        }
        // Under AND an empty collection passes, because allMatch is true on no elements; under OR
        // it fails.
        switch (unionOperator) {
            case AND:
                return collection.stream().allMatch(it -> compare(ReflectionKit.getFieldValue(it, rule.getProperty()), rule.getOp(), rule.getThreshold()));
            case OR:
                return collection.stream().anyMatch(it -> compare(ReflectionKit.getFieldValue(it, rule.getProperty()), rule.getOp(), rule.getThreshold()));
        }
        return false;
    }

    /**
     * GetValue
     *
     * @param rule          规则
     * @param unionOperator 联合
     * @return 布尔值
     */
    private static boolean valRuleMoreValue(Object source, Rule rule, RuleGroup.UnionOperator unionOperator) {
        String property = rule.getProperty();
        Rule.Operator operator = rule.getOp();
        String threshold = rule.getThreshold();
        // For SIZE the named field itself is fetched, since its collection is what gets counted;
        // for example an items field holding 4 entries with GT "3" is true.
        if (rule.getElement().equals(Rule.GetValue.SIZE)) {
            source = ReflectionKit.getFieldValue(source, property);
        }

        Collection collection;
        if (CollectionUtils.isNotEmpty(rule.getGroups())) { // 过滤集合
            collection = filterCollection(source, rule.getGroups());
        } else {
            collection = ObjectKit.objectToCollection(source);
        }
        switch (rule.getElement()) {
            case SIZE:
                return compare(collection.size(), operator, threshold);
            // LENGTH measures the string form of each element's field, so a null field counts as
            // "null" with length 4.
            case LENGTH:
                if (RuleGroup.UnionOperator.AND.equals(unionOperator)) {
                    return collection.stream().allMatch(it -> compare(String.valueOf(ReflectionKit.getFieldValue(it, property)).length(), operator, threshold));
                }
                if (RuleGroup.UnionOperator.OR.equals(unionOperator)) {
                    return collection.stream().anyMatch(it -> compare(String.valueOf(ReflectionKit.getFieldValue(it, property)).length(), operator, threshold));
                }
            case SUM:
                // Each field value is turned into a double and summed, and an empty collection
                // sums to 0. The sum reaches compare as a double, so values 2 and 4 give 6.0: EQ
                // "6" is false, while GTE "6" is true.
                return compare(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).sum(), operator, threshold);
            case AVG:
                // AVG, MAX and MIN fall back to 0 on an empty collection, so MAX LT "1" over no
                // elements is true.
                return compare(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).average().orElse(0), operator, threshold);
            case MAX:
                return compare(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).max().orElse(0), operator, threshold);
            case MIN:
                return compare(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).min().orElse(0), operator, threshold);
        }
        return false;
    }

    /**
     * 过滤集合
     *
     * @param source 源对象
     * @param groups 规则组
     * @return Collection
     */
    @SuppressWarnings("unchecked")
    private static Collection filterCollection(Object source, List<RuleGroup> groups) {
        // Copied into a new ArrayList, so removeIf is supported and removals never change the
        // source's own collection.
        Collection collection = new ArrayList(ObjectKit.objectToCollection(source));
        // Groups are applied one after another, so the elements left over meet every group.
        for (RuleGroup ruleGroup : groups) {
            switch (ruleGroup.getOp()) {
                // Under AND an element is removed when it fails any rule of the group. Each rule's
                // path is cut to its part after the last dot, so "items.price" is tested as
                // "price" on the element; a path without a dot is kept whole.
                case AND:
                    // 去除不满足匹配的元素
                    collection.removeIf(obj -> ruleGroup.getRules().stream().anyMatch(rule ->
                            !matchRule(obj, buildRule(StringUtils.substring(rule.getProperty(), StringUtils.lastIndexOf(rule.getProperty(), ".") + 1), rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), ruleGroup.getOp())));
                    break;
                // Under OR an element is kept only when at least one rule of the group matches it.
                case OR:
                    // 去除不满足匹配的元素
                    collection.removeIf(obj -> ruleGroup.getRules().stream().noneMatch(rule ->
                            matchRule(obj, buildRule(StringUtils.substring(rule.getProperty(), StringUtils.lastIndexOf(rule.getProperty(), ".") + 1), rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), ruleGroup.getOp())));
            }
        }
        return collection;
    }

    /**
     * 规则对比
     *
     * @param source    源数据
     * @param operator  op
     * @param threshold 阈值
     * @return 布尔值
     */
    private static boolean compare(Object source, Rule.Operator operator, String threshold) {
        // Text operators compare String.valueOf(source), so a null source reads as "null" and EQ
        // with threshold "null" is true.
        switch (operator) {
            case EQ:
                return String.valueOf(source).equals(threshold);

            case NEQ:
                return !String.valueOf(source).equals(threshold);

            case SLIKE:
                return String.valueOf(source).startsWith(threshold);

            case ELIKE:
                return String.valueOf(source).endsWith(threshold);

            case LIKE:
                return String.valueOf(source).contains(threshold);

            // The numeric operators need both values non-null and parse them as BigDecimal, so
            // text that is not a number throws NumberFormatException. compareTo ignores scale, so
            // "6.0" and "6" count as equal.
            case GT:
                return Objects.nonNull(source) && Objects.nonNull(threshold) &&
                        new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) > 0;

            case LT:
                return Objects.nonNull(source) && Objects.nonNull(threshold) &&
                        new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) < 0;

            case GTE:
                return Objects.nonNull(source) && Objects.nonNull(threshold) &&
                        new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) >= 0;

            case LTE:
                return Objects.nonNull(source) && Objects.nonNull(threshold) &&
                        new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) <= 0;

            // The source is the collection and the threshold a single member, so IN asks whether
            // the source contains the threshold string.
            case IN:
                return ObjectKit.objectToCollection(source).contains(threshold);

            case NIN:
                return !ObjectKit.objectToCollection(source).contains(threshold);

            case ISEMPTY:
                return ObjectKit.isEmpty(source);

            case ISNOTEMPTY:
                return !ObjectKit.isEmpty(source);

            // Only the text "true", in any case, counts as true, so a null source fails ISTRUE and
            // passes ISFALSE.
            case ISTRUE:
                return Boolean.parseBoolean(String.valueOf(source));

            case ISFALSE:
                return !Boolean.parseBoolean(String.valueOf(source));

        }
        return false;
    }
}
