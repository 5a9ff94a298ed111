/*
 * Checks every cached realtime monitor solution against each logged API call and raises at most
 * one alarm per solution whose rules fire. MonitorAlarmHelper evaluates the rules with rate and
 * limit excluded. Those two rules instead supply the counter limit and frequency for the shared
 * alarm pipeline in MonitorAlarmFactory.
 */
package com.bravara.cloud.monitor.handlers.stream;

import com.bravara.cloud.cache.enums.IntervalUnit;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.dto.monitor.Rule;
import com.bravara.cloud.dto.monitor.RuleGroup;
import com.bravara.cloud.helpers.MonitorAlarmHelper;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class MonitorAlarmHandler extends MonitorAlarmFactory {
    /**
     * Property names of rules kept out of alarm evaluation, because they are read below as the
     * counter frequency and limit.
     */
    private final static String[] excludeRules = {"rate", "limit"};

    public MonitorAlarmHandler(RedisTemplate<String, String> redisTemplate) {
        super(Type.ALARM_MONITOR, redisTemplate);
    }

    @Override
    public void handle(Object message) {
        // Only keys the cache still has, whose solution is non-null and of category realtime, are
        // evaluated.
        MonitorSolutionCacheHelper.keys().stream()
                .filter(MonitorSolutionCacheHelper::has)
                .map(MonitorSolutionCacheHelper::get)
                .filter(Objects::nonNull)
                .filter(solution -> "realtime".equals(solution.getCategory()))
                .forEach(template -> ruleExpressionHandler((ApiLogDTO) message, template));
    }

    private void ruleExpressionHandler(ApiLogDTO message, BaseMonitorSolution template) {
        List<String> alarms = MonitorAlarmHelper.getAlarms(message, template, excludeRules);
        List<RuleGroup> ruleGroups = template.getCondition().getGroups();
        if (alarms.size() > 0 && CollectionUtils.isNotEmpty(ruleGroups)) {
            // 手动检查次数与频率
            Rule rateRule = ruleGroups.stream().filter(group -> CollectionUtils.isNotEmpty(group.getRules()))
                    .map(RuleGroup::getRules).flatMap(Collection::stream)
                    .filter(rule -> rule.getProperty().equals("rate")).findFirst().orElse(null);
            Rule limitRule = ruleGroups.stream().filter(group -> CollectionUtils.isNotEmpty(group.getRules()))
                    .map(RuleGroup::getRules).flatMap(Collection::stream)
                    .filter(rule -> rule.getProperty().equals("limit")).findFirst().orElse(null);
            // Both rules must exist with a non-empty threshold; otherwise the solution raises
            // nothing even when alarms fired. The first rule with each property across all groups
            // is the one used.
            if (Objects.isNull(rateRule) || Objects.isNull(limitRule) ||
                    StringUtils.isEmpty(rateRule.getThreshold()) || StringUtils.isEmpty(limitRule.getThreshold())) return;

            String hashKey = "verify:" + message.getApiId() + ":" + template.getId() + ":";
            long limit = Long.valueOf(limitRule.getThreshold());
            // With limit "5" and rate "10", the call becomes isLimit(key, 5, 10, MINUTES),
            // matching apiLimit and frequency for strategies. Non-numeric thresholds throw
            // NumberFormatException.
            long frequency = Long.valueOf(rateRule.getThreshold());

            if (redisToken.isLimit(hashKey, limit, frequency, IntervalUnit.MINUTES)) {
                // This is the same global lock key as the strategy alarms, so these alarms also
                // compete with exception and timeout alarms. It is released once the alarm is sent.
                String lockValue = redisLock.getLockValue(60L);
                if (!redisLock.lock(ALARM_LOCK_KEY, lockValue)) return;

                try {
                    redisToken.reset();
                    // The alarm list is stored comma-joined and also sent joined as the content;
                    // unlike strategy alarms, nothing is published as a message.
                    saveLog(message, alarms);
                    sendHandler(
                            MonitorAlarmHelper.getLevelV(template.getLevel()),
                            template.getSms(), template.getEmail(),
                            MonitorAlarmHelper.getLevelHtml(template.getLevel()),
                            String.join(",", alarms), message.getTags());
                } finally {
                    redisLock.unlock(ALARM_LOCK_KEY, lockValue);
                }
            }
        }
    }
}
