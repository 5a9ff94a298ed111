/*
 * Raises an alarm when a logged API call failed and the API has an exception-alarm strategy with
 * positive frequency and limit. Calls without an API id, or with no cached strategies, are
 * ignored.
 */
package com.bravara.cloud.monitor.handlers.stream;

import com.bravara.cloud.dto.apis.ApiLogDTO;
import com.bravara.cloud.helpers.StrategyCacheHelper;

import java.util.Optional;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ApiExpAlarmHandler extends MonitorAlarmFactory {

    public ApiExpAlarmHandler(RedisTemplate<String, String> redisTemplate) {
        super(Type.ALARM_EXCEPTION, redisTemplate);
    }

    @Override
    public void handle(Object message) {
        ApiLogDTO traceMessage = (ApiLogDTO) message;
        if (StringUtils.isEmpty(traceMessage.getApiId())) return;
        Optional.ofNullable(StrategyCacheHelper.getStrategies(traceMessage.getStage(), traceMessage.getApiId())).ifPresent(list ->
                list.stream()
                        .filter(strategy -> "API_EXCEPTION_ALARM".equals(strategy.getStrategyType()))
                        .filter(strategy -> strategy.getFrequency() > 0L && strategy.getApiLimit() > 0L)
                        .filter(strategy -> !traceMessage.isSuccess()).findFirst()
                        .ifPresent(strategy -> handle("exp:" + traceMessage.getApiId() + ":" + strategy.getId() + ":", strategy, traceMessage))
        );
    }
}
