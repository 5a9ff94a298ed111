/*
 * Checks a monitoring solution's nested Condition tree against a source object and turns a failed
 * check into alarm messages. getAlarms calls filterCondition, which recurses into child
 * conditions, then runs each rule group and the condition's own rules through filterRules, which
 * uses the inherited matchRules and matchRule. The steps of one check write into a shared
 * MonitorAlarmDTO, where success false means an alarm and messages collects remarks.
 */
package com.bravara.cloud.helpers;

import com.bravara.cloud.core.resolver.RuleValidateResolver;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.dto.monitor.Condition;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.dto.monitor.RuleGroup.UnionOperator;
import com.google.common.collect.Lists;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.StringUtils;

public class MonitorAlarmHelper extends RuleValidateResolver {

    /**
     * Starts as success with no messages; filterRules and filterCondition overwrite success and
     * append remarks as they go.
     */
    @Data
    private static class MonitorAlarmDTO implements Serializable {
        private static final long serialVersionUID = 5745539470418034840L;
        private boolean success = true;
        private List<String> messages = new ArrayList<>();

        public MonitorAlarmDTO() {
        }

        public boolean isSuccess() {
            return this.success;
        }

        public List<String> getMessages() {
            return this.messages;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public void setMessages(List<String> messages) {
            this.messages = messages;
        }
    }

    public static String getLevelV(String level) {
        // Label of item level in the dictionary rule_level.
        return DictCacheHelper.getPropertyLabel("rule_","level", level);
    }

    public static String getLevelHtml(String level) {
        return BaseMonitorSolution.getLevelHtml(level, getLevelV(level));
    }

    public static List<String> getAlarms(Object source,
                                         BaseMonitorSolution solution) {
        return getAlarms(source, solution, ArrayUtils.EMPTY_STRING_ARRAY);
    }

    public static List<String> getAlarms(Object source,
                                         BaseMonitorSolution solution,
                                         String... excludeRules) {
        List<String> messages = new ArrayList<>();
        MonitorAlarmDTO alarm = filterCondition(source, solution.getCondition(), excludeRules);
        // A failed check with no collected remarks falls back to the solution's remark; a passing
        // one returns an empty list.
        if (!alarm.isSuccess())
            messages = alarm.getMessages().size() > 0 ?
                    alarm.getMessages() : Lists.newArrayList(solution.getRemark());
        return messages;
    }

    private static MonitorAlarmDTO filterCondition(Object source, Condition condition, String... excludeRules) {
        MonitorAlarmDTO alarm = new MonitorAlarmDTO();
        UnionOperator conditionOp = Objects.nonNull(condition.getOp()) ?
                condition.getOp() : UnionOperator.AND;

        for (Condition con : condition.getConditions()) {
            // alarm is replaced by each child's result, so the group loop below keeps writing into
            // the last passing child's object, along with any messages it already holds.
            alarm = filterCondition(source, con, excludeRules);
            // 本次条件不满足，直接返回
            if (!alarm.isSuccess()) return alarm;
        }

        List<Boolean> success = new ArrayList<>();

        for (RuleGroup ruleGroup : condition.getGroups()) {
            // A missing op is set to AND on the group object itself, so the solution keeps that
            // value for later calls.
            if (Objects.isNull(ruleGroup.getOp()))
                ruleGroup.setOp(UnionOperator.AND);
            // 分组规则
            filterRules(source, ruleGroup.getRules(), ruleGroup.getOp(), alarm, excludeRules);

            // If every rule of a group is excluded, filterRules returns without touching alarm, so
            // this records the previous group's outcome (true for the first group).
            success.add(alarm.isSuccess());

            // 判断分组规则 匹配结果
            if (!alarm.isSuccess()) {
                if (ruleGroup.getOp().equals(UnionOperator.AND) &&
                        StringUtils.hasText(ruleGroup.getRemark()))
                    alarm.getMessages().add(ruleGroup.getRemark());
                // 条件操作是AND时，如果分组规则不满足，
                // 继续条件外规则校验
                if (conditionOp.equals(UnionOperator.OR)) return alarm;
            }
        }

        // 分组规则结束后，判断条件是AND还是OR
        if (conditionOp.equals(UnionOperator.AND)) {
            // 使用or操作判断，如果都没有匹配
            // 则匹配条件外规则
            alarm.setSuccess(success.stream().anyMatch(b -> b));

            // 条件外规则匹配结果
            if (!alarm.isSuccess()) {
                // With no groups, anyMatch on the empty list gave false; resetting to true lets
                // the condition's own rules decide, and if all of them are excluded there is no
                // alarm. When there are groups and all of them failed, and no condition rules are
                // left, success stays false: two failing groups and no condition rules raise an
                // alarm with the condition remark.
                if (success.isEmpty()) alarm.setSuccess(true);
                filterRules(source, condition.getRules(), conditionOp, alarm, excludeRules);

                // 本次条件不满足
                if (!alarm.isSuccess() &&
                        StringUtils.hasText(condition.getRemark()))
                    alarm.getMessages().add(condition.getRemark());
            }
        } else {
            // Under OR a failing group already returned early, so here every group passed, and the
            // condition's own rules are not checked.
            alarm.setSuccess(success.stream().allMatch(b -> b));
        }

        return alarm;
    }

    private static void filterRules(Object source, List<Rule> rules,
                                    UnionOperator unionOperator,
                                    MonitorAlarmDTO alarm,
                                    String... excludeRules) {
        // Rules whose property is named in excludeRules are dropped; if none remain, alarm is left
        // as it was.
        rules = rules.stream().filter(rule1 -> !Arrays.asList(excludeRules)
                .contains(rule1.getProperty())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(rules)) return;

        // AND操作 所有条件满足 才报警
        if (unionOperator.equals(UnionOperator.AND)) {
            // success is the negation of matchRules over the whole list, and no remark is added
            // here.
            alarm.setSuccess(!matchRules(source, rules, unionOperator));
            return;
        }

        // OR操作 单个条件匹配即报警
        for (Rule rule : rules) {
            if (matchRule(source, rule, unionOperator)) {
                alarm.setSuccess(false);
                if (StringUtils.hasText(rule.getRemark()))
                    alarm.getMessages().add(rule.getRemark());
                return;
            }
        }

        alarm.setSuccess(true);
    }
}
