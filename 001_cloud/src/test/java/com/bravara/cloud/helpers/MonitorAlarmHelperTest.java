/*
 * Checks MonitorAlarmHelper.getAlarms against one fixed order with code "SO-2026" and three items
 * priced 2, 30 and 70. Each test builds a Condition from rules, rule groups or nested conditions,
 * wraps it in a solution that has its own remark, and checks which remarks come back. Going by the
 * assertions, an alarm carries the condition's remark when it has one, the matching rule's remark
 * under OR, and otherwise the solution's remark. Rules on items can aggregate a numeric field,
 * first filter the items through rule groups, or be left out by naming their property.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MonitorAlarmHelperTest {

    /**
     * Its fields are reached by property paths such as "items.price", or "price" inside a group
     * rule.
     */
    static class Item {
        String name;
        double price;

        Item(String name, double price) {
            this.name = name;
            this.price = price;
        }
    }

    /**
     * Fixed data for every test: items sum 102, average 34, max 70 and min 2.
     */
    static class Order {
        String code = "SO-2026";
        List<Item> items = Arrays.asList(new Item("pen", 2), new Item("book", 30), new Item("bag", 70));
    }

    /**
     * The remark is property plus operator name, e.g. "code EQ", which the OR test expects as its
     * alarm.
     */
    private static Rule rule(String property, Rule.GetValue element, Rule.Operator op, String threshold) {
        return new Rule().setProperty(property).setElement(element).setOp(op).setThreshold(threshold).setRemark(property + " " + op);
    }

    /**
     * A new Order per call; the solution's remark is the alarm when the condition has none.
     */
    private static List<String> alarms(Condition condition) {
        return MonitorAlarmHelper.getAlarms(new Order(), new BaseMonitorSolution().setRemark("方案").setCondition(condition));
    }

    @Test
    void rulesOfTheConditionAlarmUnderAndOnlyWhenAllMatch() {
        Condition condition = new Condition().setRemark("条件");
        // Both rules match: the code starts with "SO-", and 3 items meet GTE 3.
        condition.getRules().addAll(Arrays.asList(rule("code", Rule.GetValue.VALUE, Rule.Operator.SLIKE, "SO-"),
                rule("items", Rule.GetValue.SIZE, Rule.Operator.GTE, "3")));
        assertThat(alarms(condition)).containsExactly("条件");
        // A failing third rule makes the AND of all rules false.
        condition.getRules().add(rule("code", Rule.GetValue.VALUE, Rule.Operator.EQ, "other"));
        assertThat(alarms(condition)).isEmpty();
    }

    @Test
    void orRulesAlarmOnTheFirstMatchWithItsRemark() {
        Condition condition = new Condition().setOp(RuleGroup.UnionOperator.OR);
        // ISEMPTY is false for "SO-2026", whose length 7 meets EQ "7", so that second rule's
        // remark is the alarm.
        condition.getGroups().add(new RuleGroup().setOp(RuleGroup.UnionOperator.OR).setRules(Arrays.asList(
                rule("code", Rule.GetValue.VALUE, Rule.Operator.ISEMPTY, null),
                rule("code", Rule.GetValue.LENGTH, Rule.Operator.EQ, "7"))));
        assertThat(alarms(condition)).containsExactly("code EQ");
    }

    @Test
    void aggregatesCompareSumAverageMaxAndMin() {
        for (Object[] c : new Object[][]{{Rule.GetValue.SUM, "102"}, {Rule.GetValue.AVG, "34"}, {Rule.GetValue.MAX, "70"}, {Rule.GetValue.MIN, "2"}}) {
            Condition condition = new Condition();
            // The rule is built with placeholder values and then given GTE and the expected
            // aggregate.
            condition.getRules().add(rule("items.price", (Rule.GetValue) c[0], Rule.Operator.EQ, "x")
                    .setOp(Rule.Operator.GTE).setThreshold((String) c[1]));
            assertThat(alarms(condition)).as("%s", c[0]).containsExactly("方案");
            // GT against the exact aggregate is false, so the same value that met GTE now raises
            // nothing.
            condition.getRules().get(0).setOp(Rule.Operator.GT);
            assertThat(alarms(condition)).as("%s", c[0]).isEmpty();
        }
    }

    @Test
    void ruleGroupsOfARuleFilterTheItemsFirst() {
        // items priced over 10 (book, bag) sum to 100, all items to 102
        Rule sum = rule("items.price", Rule.GetValue.SUM, Rule.Operator.LT, "101");
        // The group keeps only items priced over 10, so the sum is 30 + 70 = 100, which is below
        // 101.
        sum.getGroups().add(new RuleGroup().setOp(RuleGroup.UnionOperator.AND)
                .setRules(Arrays.asList(rule("items.price", Rule.GetValue.VALUE, Rule.Operator.GT, "10"))));
        Condition condition = new Condition();
        condition.getRules().add(sum);
        assertThat(alarms(condition)).containsExactly("方案");
    }

    @Test
    void groupRulesMayNameTheItemFieldAlone() {
        // items priced over 10 (book, bag) sum to 100
        Rule sum = rule("items.price", Rule.GetValue.SUM, Rule.Operator.GT, "99");
        // "price" resolves on each item; 100 is above 99.
        sum.getGroups().add(new RuleGroup().setOp(RuleGroup.UnionOperator.AND)
                .setRules(Arrays.asList(rule("price", Rule.GetValue.VALUE, Rule.Operator.GT, "10"))));
        Condition condition = new Condition();
        condition.getRules().add(sum);
        assertThat(alarms(condition)).containsExactly("方案");
    }

    @Test
    void excludedRulesAndNestedConditions() {
        Condition inner = new Condition().setRemark("内层");
        // The code contains "2026", but 3 items are not more than 5, so the inner condition fails.
        inner.getRules().addAll(Arrays.asList(rule("code", Rule.GetValue.VALUE, Rule.Operator.LIKE, "2026"),
                rule("items", Rule.GetValue.SIZE, Rule.Operator.GT, "5")));
        Condition outer = new Condition().setRemark("外层");
        outer.getConditions().add(inner);
        outer.getRules().add(rule("code", Rule.GetValue.VALUE, Rule.Operator.ELIKE, "26"));
        assertThat(alarms(outer)).containsExactly("外层");
        // With "items" excluded the inner size rule no longer blocks it, and the result holds only
        // the inner remark.
        assertThat(MonitorAlarmHelper.getAlarms(new Order(), new BaseMonitorSolution().setCondition(outer), "items")).containsExactly("内层");
    }

    @Test
    void aPassingNestedConditionAloneRaisesNoAlarm() {
        Condition inner = new Condition();
        inner.getRules().add(rule("code", Rule.GetValue.VALUE, Rule.Operator.EQ, "other"));
        Condition outer = new Condition();
        outer.getConditions().add(inner);
        // The outer condition has no rules of its own and its only nested condition fails, so
        // nothing is raised.
        assertThat(alarms(outer)).isEmpty();
    }
}
