/*
 * Validates the first argument of methods annotated with EnableValidate against cached monitor
 * solutions before the method runs. It scans every cached solution key, keeps solutions in the
 * validate category whose control serial matches the annotation value, and asks MonitorAlarmHelper
 * for alarms on the argument. The first matching solution that produces alarms aborts the call
 * with a ClientException; otherwise the method proceeds.
 */
package com.bravara.cloud.core.aspectj;

import com.bravara.cloud.core.annotation.EnableValidate;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.helpers.MonitorAlarmHelper;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Aspect
@Component
@ConditionalOnClass(name = {"org.aspectj.lang.annotation.Aspect", "org.springframework.context.annotation.EnableAspectJAutoProxy"})
public class ValidateAspectj {

    @Pointcut("@annotation(com.bravara.cloud.core.annotation.EnableValidate)")
    public void validAspect() {
    }

    @Around("validAspect()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Optional.ofNullable(signature.getMethod().getAnnotation(EnableValidate.class))
                .filter(enableValidate -> pjp.getArgs().length > 0)
                .ifPresent(enableValid -> MonitorSolutionCacheHelper.keys().stream()
                        .map(MonitorSolutionCacheHelper::get)
                        .filter(solution -> "validate".equals(solution.getCategory()))
                        .filter(solution -> Objects.nonNull(solution.getControl()))
                        .filter(solution -> solution.getControl().getSn().equals(enableValid.value()))
                        .forEach(solution -> validateHandler(pjp.getArgs()[0], solution))
                );
        return pjp.proceed();
    }

    private void validateHandler(Object obj, BaseMonitorSolution solution) {
        List<String> alarms = MonitorAlarmHelper.getAlarms(obj, solution);
        // An empty alarm list means the argument passed this solution, and the loop moves on.
        if (alarms.size() > 0) {
            String level = MonitorAlarmHelper.getLevelV(solution.getLevel());
            // A level label L with alarms a and b gives "L: a, b"; when getLevelV returns no text
            // the message is just "a, b".
            throw new ClientException((StringUtils.hasText(level) ? level + ": " : "") + String.join(", ", alarms));
        }
    }
}
