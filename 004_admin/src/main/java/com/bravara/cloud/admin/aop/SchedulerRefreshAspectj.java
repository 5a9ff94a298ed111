/*
 * Broadcasts a scheduler refresh event on the cloud bus after a method marked with
 * RefreshScheduler returns. The intercepted method's first argument decides which monitor solution
 * is sent: a String id or a BaseMonitorSolution entity is resolved through the monitor solution
 * service. The event carries the annotation value under "type" and the solution under "solution".
 */
package com.bravara.cloud.admin.aop;

import com.bravara.cloud.admin.aop.annotation.RefreshScheduler;
import com.bravara.cloud.admin.service.monitor.impl.MonitorSolutionService;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 调度刷新切面
 */
@Aspect
@Order
@Component
public class SchedulerRefreshAspectj {
    @Resource
    private MonitorSolutionService monitorSolutionService;

    /**
     * 注解拦截后调用：拦截标记了 RefreshScheduler 注解的方法
     */
    @AfterReturning("@annotation(refreshMonitor)")
    public void doAfterReturning(JoinPoint jp, RefreshScheduler refreshMonitor) {
        // Without arguments there is nothing to resolve, so no event is sent.
        if (ArrayUtils.isEmpty(jp.getArgs())) {
            return;
        }

        // 发送刷新通知
        Optional.ofNullable(getMonitorSolution(jp.getArgs()[0])).ifPresent(solution -> {
            Map<String, Object> params = new HashMap<>();
            params.put("type", refreshMonitor.value());
            params.put("solution", solution);
            ApplicationComponents.getCloudBusClient().springCloudBusOutput()
                    .send(new CloudBusEvent(this, EventType.SCHEDULER_REFRESH, params).toMessage());
        });
    }

    private BaseMonitorSolution getMonitorSolution(Object obj) {
        // For a String id that finds nothing, a new solution holding just that id is sent, so a
        // refresh is broadcast even for a solution no longer stored.
        if (obj instanceof String) {
            return Optional.ofNullable(getMonitorSolutionById((String) obj))
                    .orElseGet(() -> (BaseMonitorSolution) new BaseMonitorSolution().setId((String) obj));
        } else if (obj instanceof BaseMonitorSolution) {
            // An entity argument is reloaded by its id; if none is found, null is returned and no
            // event is sent.
            return getMonitorSolutionById(((BaseMonitorSolution) obj).getId());
        }
        // Any other first-argument type sends nothing.
        return null;
    }

    private BaseMonitorSolution getMonitorSolutionById(String id) {
        return monitorSolutionService.findById(id);
    }
}
