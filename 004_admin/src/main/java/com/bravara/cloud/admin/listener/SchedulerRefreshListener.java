/*
 * Keeps Quartz jobs for monitor solutions in step with scheduler-refresh events. The event payload
 * is a map holding a solution and a RefreshScheduler.Type. The listener copies the map, converts
 * both entries to typed objects, and then creates, deletes or recreates the job named after the
 * solution id through SchedulerManager. The same map, now holding the typed solution, is handed to
 * each created MonitorSchedulerJob, and the cron schedule is built from the solution's start hour,
 * end hour and scan interval.
 */
package com.bravara.cloud.admin.listener;

import com.bravara.cloud.admin.aop.annotation.RefreshScheduler;
import com.bravara.cloud.admin.quartz.MonitorSchedulerJob;
import com.bravara.cloud.admin.quartz.SchedulerManager;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.kit.ObjectKit;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Desc：定时任务内容刷新监听
 */
@Component
public class SchedulerRefreshListener {
    private static final Logger log = LoggerFactory.getLogger(SchedulerRefreshListener.class);

    @Resource
    private SchedulerManager schedulerManager;

    @SuppressWarnings("unchecked")
    @EventListener(classes = CloudBusEvent.class)
    public void onApplicationEvent(CloudBusEvent event) {
        // Only HashMap payloads that contain a solution entry are handled. The stream copies the
        // entries into a new map, so the put below does not change the event's own map.
        Optional.ofNullable(event.getObject(EventType.SCHEDULER_REFRESH))
                .filter(object -> object instanceof HashMap)
                .map(object -> (Map<String, Object>) object)
                .map(map -> map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .filter(map -> map.containsKey("solution"))
                .ifPresent(map -> {
                    // The solution entry is converted to BaseMonitorSolution with ObjectKit.clone
                    // and stored back, so the job data holds the typed object.
                    BaseMonitorSolution solution = (BaseMonitorSolution) ObjectKit.clone(map.get("solution"), BaseMonitorSolution.class);
                    map.put("solution", solution);
                    RefreshScheduler.Type type = (RefreshScheduler.Type) ObjectKit.clone(map.get("type"), RefreshScheduler.Type.class);
                    // Solutions not run by Quartz never create or change a job. A removal deletes
                    // the job whatever the flag: a deleted solution is sent holding only its id.
                    if (!solution.isQuartz() && !RefreshScheduler.Type.REMOVE.equals(type)) {
                        return;
                    }
                    // A solution with id 42 gets the job name job_42; create, delete and isExists
                    // all use this name.
                    String jobName = "job_" + solution.getId();
                    switch (type) {
                        case CREATED:
                            log.debug(">>>>>> A timed task create event message was received of {}", jobName);
                            schedulerManager.create(jobName, MonitorSchedulerJob.class, getCronExpression(solution), map);
                            break;
                        case REMOVE:
                            log.debug(">>>>>> A timed task remove event message was received of {}", jobName);
                            schedulerManager.delete(jobName);
                            break;
                        default:
                            log.debug(">>>>>> A timed task refresh event message was received of {}", jobName);
                            boolean isExists = schedulerManager.isExists(jobName);
                            String cronExpression = getCronExpression(solution);
                            // Any other type is a refresh. A missing job for an enabled solution
                            // is created, and an existing one is deleted and created again so the
                            // new cron and data apply. An existing job of a disabled solution is
                            // deleted, and a missing job of a disabled solution is left alone.
                            if (!isExists && solution.isEnabled()) {
                                schedulerManager.create(jobName, MonitorSchedulerJob.class, cronExpression, map);
                            } else if (isExists && solution.isEnabled()) {
                                schedulerManager.delete(jobName);
                                schedulerManager.create(jobName, MonitorSchedulerJob.class, cronExpression, map);
                            } else if (isExists && !solution.isEnabled()) {
                                schedulerManager.delete(jobName);
                            }
                            break;
                    }
                });
    }

    /**
     * 构造Cron表达式
     *
     * @return
     */
    private String getCronExpression(BaseMonitorSolution solution) {
        // Equal start and end times mean every hour; otherwise the hours form a range. With start
        // 8, end 18 and scan 5, the result is 0 0/5 8-18 * * ? *, which fires at second 0 every
        // five minutes from 8:00 through 18:55 on any day.
        String hour = solution.getStartTime().equals(solution.getEndTime()) ? "*" : solution.getStartTime() + "-" + solution.getEndTime();
        return "0 0/" + solution.getScan() + " " + hour + " * * ? *";
    }
}
