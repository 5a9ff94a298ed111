/*
 * Quartz job that reads the "solution" entry from its JobDetail data map. When that entry is a
 * `BaseMonitorSolution`, the job broadcasts it over the cloud bus output as a
 * `MONITOR_RULE_REFRESH` event. Runs of the same JobDetail never overlap, and the data map is
 * persisted after each run.
 */
package com.bravara.cloud.admin.quartz;

import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.PersistJobDataAfterExecution;

/**
 * 监控规则刷新定时任务
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class MonitorSchedulerJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        Object solution = context.getJobDetail().getJobDataMap().get("solution");
        // A missing or differently typed entry makes the run do nothing.
        if (solution instanceof BaseMonitorSolution) {
            ApplicationComponents.getCloudBusClient().springCloudBusOutput()
                    .send(new CloudBusEvent(this, EventType.MONITOR_RULE_REFRESH,
                            solution, BaseMonitorSolution.class).toMessage());
        }
    }
}
