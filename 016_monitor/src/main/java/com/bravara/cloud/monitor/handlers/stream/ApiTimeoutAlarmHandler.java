/*
 * Raises an alarm when a logged API call took longer than the threshold of a timeout-alarm
 * strategy for that API. Calls lacking an API id or a duration are skipped. So are strategies with
 * no threshold text or with non-positive frequency or limit.
 */
package com.bravara.cloud.monitor.handlers.stream;

import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.helpers.StrategyCacheHelper;

import java.util.Objects;
import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ApiTimeoutAlarmHandler extends MonitorAlarmFactory {

    public ApiTimeoutAlarmHandler(RedisTemplate<String, String> redisTemplate) {
        super(Type.ALARM_TIMEOUT, redisTemplate);
    }

    @Override
    public void handle(Object message) {
        ApiLogDTO traceMessage = (ApiLogDTO) message;
        if (!StringUtils.isEmpty(traceMessage.getApiId()) && !Objects.isNull(traceMessage.getDuration())) {
            Optional.ofNullable(StrategyCacheHelper.getStrategies(traceMessage.getStage(), traceMessage.getApiId()))
                    .ifPresent(list -> list.stream()
                            .filter(strategy -> "API_TIMEOUT_ALARM".equals(strategy.getStrategyType()))
                            .filter(strategy -> strategy.getFrequency() > 0L && strategy.getApiLimit() > 0L)
                            .filter(strategy -> StringUtils.hasText(strategy.getThreshold()))
                            .filter(strategy -> traceMessage.getDuration() > Long.valueOf(strategy.getThreshold()) * 1000 * 1000).findFirst()
                            .ifPresent(strategy -> handle("timeout:" + traceMessage.getApiId() + ":" + strategy.getId() + ":", strategy, traceMessage))
                    );
        }
    }
}
