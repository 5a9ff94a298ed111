/*
 * Evaluates a Condition tree of rules against any object, reading properties by reflection.
 * validate walks nested conditions and rule groups, and matchRules applies AND or OR across a rule
 * list. matchRule walks a dotted property path one field at a time, then hands the rule to a
 * per-element comparison (valRuleValue) or to an aggregate over a collection (valRuleMoreValue).
 * Groups attached to a rule first narrow the collection in filterCollection, and compare makes the
 * final operator test. The exclusion list is static, so all instances share it.
 */
package com.bravara.cloud.core.support;

import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.Rule.GetValue;
import com.bravara.cloud.dto.monitor.Rule.Operator;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.dto.monitor.RuleGroup.UnionOperator;
import com.bravara.cloud.kit.ObjectKit;
import com.bravara.cloud.kit.reflection.ReflectionKit;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 规则验证实现
 *
 */
public class RuleValidateProvider {
    /**
     * matchRules drops any rule whose full property string equals an entry here, before that rule
     * is evaluated.
     */
    protected static String[] excludeRules;
    /**
     * These aggregate kinds go to valRuleMoreValue. Any other element, such as VALUE, is compared
     * per element by valRuleValue.
     */
    private static List<GetValue> ELEMENTS = Lists.newArrayList(
            GetValue.SIZE, GetValue.LENGTH, GetValue.SUM, GetValue.AVG, GetValue.MAX, GetValue.MIN);

    /**
     * Builds a new Rule each time, so recursive steps can swap the property or element without
     * changing the caller's rule.
     */
    private Rule buildRule(String property, GetValue element, Operator operator, String threshold, List<RuleGroup> groups) {
        return Rule.builder()
                .property(property)
                .element(element)
                .op(operator)
                .threshold(threshold)
                .groups(groups)
                .build();
    }

    /**
     * 对象规则验证
     *
     * @param source    数据对象
     * @param condition 约束规则
     * @return 规则匹配结果
     */
    public boolean validate(Object source, Condition condition) {
        // 源对象与最外层条件匹配, 任何一个匹配即跳出
        if (!condition.getConditions().stream().allMatch(con -> validate(source, con))) {
            // Every nested condition must validate. One failure fails the whole condition, and an
            // empty list passes.
            return false;
        }

        // 最外层条件规则联合操作符, 默认AND
        UnionOperator groupOp = condition.getOp() != null ? condition.getOp() : UnionOperator.AND;

        // 最外层条件规则组匹配, 任何一个匹配即跳出
        for (RuleGroup ruleGroup : condition.getGroups()) {
            // 未填写操作符, 默认AND
            if (ruleGroup.getOp() == null) {
                // The default is written back onto the group, so validation changes the caller's
                // RuleGroup object.
                ruleGroup.setOp(UnionOperator.AND);
            }
            // 同一组所有规则要同时满足任何一个不满足即跳出
            if (matchRules(source, ruleGroup.getRules(), ruleGroup.getOp()) && groupOp.equals(UnionOperator.AND)) {
                // A matching group fails validation only when the outer operator is AND. Under OR,
                // group results are never consulted.
                return false;
            }
        }
        // The result is the inverse of the top-level match, so matching rules make validate false.
        // matchRules returns false for an empty or fully excluded list, so a condition with no
        // rules passes.
        return !matchRules(source, condition.getRules(), groupOp);
    }

    /**
     * 单个规则匹配(支持多层规则)
     *
     * @param source        数据源
     * @param property      规则属性
     * @param operator      操作符
     * @param threshold     设定值
     * @param unionOperator 联合操作符
     * @return 匹配结果
     */
    protected boolean simpleMatchRule(Object source, String property, Operator operator, String threshold, UnionOperator unionOperator) {
        // Wraps one property test as a VALUE rule with no groups. After any dotted-path descent it
        // always reaches valRuleValue.
        return matchRule(source, buildRule(property, GetValue.VALUE, operator, threshold, null), unionOperator);
    }

    /**
     * 规则匹配(初始unionOperator必须设置)
     *
     * @param source        数据源
     * @param rules         规则集
     * @param unionOperator 联合操作符
     * @return 匹配结果
     */
    protected boolean matchRules(Object source, List<Rule> rules, UnionOperator unionOperator) {
        // 过滤自定义规则
        rules = rules.stream().filter(rule ->
                !Lists.newArrayList(excludeRules).contains(rule.getProperty())
        ).collect(Collectors.toList());
        // An empty list after exclusion counts as no match, not as a vacuous AND success.
        if (CollectionUtils.isEmpty(rules)) {
            return false;
        }
        if (unionOperator.equals(UnionOperator.AND)) {
            // The same unionOperator is passed down, so it also decides whether a rule must hold
            // for every collection element or for just one.
            return rules.stream().allMatch(rule -> matchRule(source, rule, unionOperator));
        } else {
            return rules.stream().anyMatch(rule -> matchRule(source, rule, unionOperator));
        }
    }

    /**
     * 规则匹配(支持多层规则)
     *
     * @param source        数据源
     * @param rule          规则
     * @param unionOperator 联合操作符
     * @return 匹配结果
     */
    protected boolean matchRule(Object source, Rule rule, UnionOperator unionOperator) {
        // The -1 limit keeps trailing empty segments, so a path ending in a dot still counts as
        // multi-level. Example: "order.items.price" first reads field order from source, then
        // recurses with "items.price", then with "price".
        String[] names = rule.getProperty().split("\\.", -1);
        // 多层规则
        if (names.length > 1) {
            // 属性截取后，直接匹配，无需进行数量等计算
            return matchRule(ReflectionKit.getFieldValue(source, names[0]),
                    buildRule(StringUtils.substringAfter(rule.getProperty(), "."), rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), unionOperator);
        }
        // 数量、总和、平均、最大、最小 计算
        if (ELEMENTS.contains(rule.getElement())) {
            // By this point the property is a single segment. Example: SUM on "items.price" reads
            // items first, then sums price across that collection.
            return valRuleMoreValue(source, buildRule(names[0], rule.getElement(), rule.getOp(), rule.getThreshold(), rule.getGroups()), unionOperator);
        }
        return valRuleValue(source, rule, unionOperator);
    }

    /**
     * 普通规则验证
     * 自身属性及集合属性验证
     *
     * @param source        数据源
     * @param rule          规则
     * @param unionOperator 联合操作符
     * @return 匹配结果
     */
    private boolean valRuleValue(Object source, Rule rule, UnionOperator unionOperator) {
        Collection collection;
        // 规则组对集合过滤
        if (!CollectionUtils.isEmpty(rule.getGroups())) {
            // 组规则对集合过滤
            collection = filterCollection(source, rule.getGroups());
        } else {
            collection = ObjectKit.objectToCollection(source);
        }

        // Under AND an empty collection passes through allMatch, and under OR it fails through
        // anyMatch. Any other operator gives false.
        switch (unionOperator) {
            case AND:
                return collection.stream().allMatch(it -> compare(ReflectionKit.getFieldValue(it, rule.getProperty()), rule.getOp(), rule.getThreshold()));
            case OR:
                return collection.stream().anyMatch(it -> compare(ReflectionKit.getFieldValue(it, rule.getProperty()), rule.getOp(), rule.getThreshold()));
            default:
                return false;
        }
    }

    /**
     * 多重规则验证
     * 集合长度、集合数量、集合属性值最大、最小、总和、平均 验证
     *
     * @param source        数据对象
     * @param rule          规则
     * @param unionOperator 联合操作符
     * @return 匹配结果
     */
    private boolean valRuleMoreValue(Object source, Rule rule, UnionOperator unionOperator) {
        // 取值属性
        String property = rule.getProperty();
        // 计算逻辑
        Operator operator = rule.getOp();
        // 设定值
        String threshold = rule.getThreshold();

        // 取值操作 集合:取集合大小 对象:取对象某个属性长度
        if (rule.getElement().equals(GetValue.SIZE)) {
            // For SIZE the property names the collection itself, so source becomes that field
            // value and its element count is compared. The other aggregates read the property from
            // each element instead.
            source = ReflectionKit.getFieldValue(source, property);
        }

        Collection collection;
        // 规则组对集合过滤
        if (!CollectionUtils.isEmpty(rule.getGroups())) {
            // 组规则对集合过滤
            collection = filterCollection(source, rule.getGroups());
        } else {
            collection = ObjectKit.objectToCollection(source);
        }

        switch (rule.getElement()) {
            case SIZE:
                // Example: a list of three items gives compare(3, GT, "2"), which compares
                // BigDecimal 3 with 2 and returns true.
                return compare(collection.size(), operator, threshold);
            case LENGTH:
                if (UnionOperator.AND.equals(unionOperator)) {
                    // Takes the string length of each element's property, so "abcd" gives 4, and
                    // applies the same all-or-any rule as valRuleValue.
                    return collection.stream().allMatch(it -> compare(String.valueOf(ReflectionKit.getFieldValue(it, property)).length(), operator, threshold));
                } else if (UnionOperator.OR.equals(unionOperator)) {
                    return collection.stream().anyMatch(it -> compare(String.valueOf(ReflectionKit.getFieldValue(it, property)).length(), operator, threshold));
                }
            case SUM:
                // An empty collection sums to 0.0. The double is compared through its string form:
                // prices 2.5 and 3 give 5.5, so GT "5" holds.
                return compare(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).sum(), operator, threshold);
            case AVG:
                // For an empty collection, average, maximum and minimum become null through
                // optionalValue, so the numeric operators return false.
                return compare(optionalValue(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).average()), operator, threshold);
            case MAX:
                return compare(optionalValue(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).max()), operator, threshold);
            case MIN:
                return compare(optionalValue(collection.stream().mapToDouble(it -> ObjectKit.obj2double(ReflectionKit.getFieldValue(it, property))).min()), operator, threshold);
        }
        return false;
    }

    /**
     * Turns an empty OptionalDouble into null, so compare sees a missing value instead of zero.
     */
    private static Object optionalValue(OptionalDouble value) {
        return value.isPresent() ? value.getAsDouble() : null;
    }

    /**
     * 同一集合根据源对象多组规则验证过滤数据
     *
     * @param source 源对象
     * @param groups 规则组集合
     * @return 筛选过的集合
     */
    private Collection filterCollection(Object source, List<RuleGroup> groups) {
        // 适应逻辑，这里将集合转为ArrayList
        Collection collection = Lists.newArrayList(ObjectKit.objectToCollection(source));
        // The groups filter one working ArrayList copy in turn, so each group sees only the
        // elements that passed the earlier groups. The source collection is not modified.
        for (RuleGroup ruleGroup : groups) {
            switch (ruleGroup.getOp()) {
                // Each rule property is cut to its last segment, so "items.price" becomes "price",
                // because each element is tested directly. An element is removed when any rule in
                // the group fails for it.
                case AND:
                    // 同一组内数据规则都需满足，集合内任何一个不满足时删除
                    collection.removeIf(obj -> ruleGroup.getRules().stream().anyMatch(rule ->
                            // AND 只要有一个不满足，即删除
                            !matchRule(obj, buildRule(
                                    StringUtils.substring(rule.getProperty(), StringUtils.lastIndexOf(rule.getProperty(), ".") + 1),
                                    rule.getElement(),
                                    rule.getOp(),
                                    rule.getThreshold(),
                                    rule.getGroups()), ruleGroup.getOp())
                    ));
                // An element is removed when none of the group's rules match it.
                case OR:
                    // 同一组数据集合内的数据，全部不满足规则时删除
                    collection.removeIf(obj -> ruleGroup.getRules().stream().noneMatch(rule ->
                            matchRule(obj, buildRule(
                                    StringUtils.substring(rule.getProperty(), StringUtils.lastIndexOf(rule.getProperty(), ".") + 1),
                                    rule.getElement(),
                                    rule.getOp(),
                                    rule.getThreshold(),
                                    rule.getGroups()), ruleGroup.getOp())
                    ));
                default:
                    break;
            }
        }
        return collection;
    }

    /**
     * Text operators compare String.valueOf(source), so null reads as "null". GT, LT, GTE and LTE
     * return false when either side is null, and otherwise parse both sides as BigDecimal, which
     * throws NumberFormatException on non-numeric text.
     */
    private boolean compare(Object source, Operator operator, String threshold) {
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
            case GT:
                return source != null && threshold != null && new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) > 0;
            case LT:
                return source != null && threshold != null && new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) < 0;
            case GTE:
                return source != null && threshold != null && new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) >= 0;
            case LTE:
                return source != null && threshold != null && new BigDecimal(String.valueOf(source)).compareTo(new BigDecimal(threshold)) <= 0;
            case IN:
                // Membership tests the threshold string itself, so an element counts only if it
                // equals that String.
                return ObjectKit.objectToCollection(source).contains(threshold);
            case NIN:
                return !ObjectKit.objectToCollection(source).contains(threshold);
            case ISEMPTY:
                // Spring's isEmpty is true for null or an empty string.
                return org.springframework.util.StringUtils.isEmpty(source);
            case ISNOTEMPTY:
                return !org.springframework.util.StringUtils.isEmpty(source);
            case ISTRUE:
                // parseBoolean accepts "true" in any letter case. Anything else, including null,
                // reads as false.
                return Boolean.parseBoolean(String.valueOf(source));
            case ISFALSE:
                return !Boolean.parseBoolean(String.valueOf(source));
            default:
                return false;
        }
    }
}
