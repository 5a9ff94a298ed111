/*
 * Wraps the Quartz scheduler from Spring's `SchedulerFactoryBean` to create, pause, resume,
 * delete, trigger and reschedule jobs by name. `create` gives the JobDetail and its cron trigger
 * the same name in the default group, and the other methods depend on that. `isExists` looks for a
 * trigger with that name, and only when it finds one do pause, resume, delete and runNow act on
 * the job key. SchedulerExceptions are logged and rethrown as `ServiceException`.
 */
package com.bravara.cloud.admin.quartz;

import com.bravara.cloud.exception.ServiceException;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 任务调度管理
 */
@Component
public class SchedulerManager {
    private static final Logger log = LoggerFactory.getLogger(SchedulerManager.class);
    @Resource
    private SchedulerFactoryBean schedulerFactoryBean;

    /**
     * Returns true only when a trigger named `jobName` exists in the default group; a stored job
     * without such a trigger counts as absent.
     */
    public boolean isExists(String jobName) {
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        TriggerKey triggerKey = TriggerKey.triggerKey(jobName);
        try {
            return Objects.nonNull(scheduler.getTrigger(triggerKey));
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 创建任务
     *
     * @param jobName    任务名称
     * @param jobClass   处理任务的类
     * @param cronString CronExpression 字符串
     * @param params     参数表
     */
    public void create(String jobName, Class<? extends Job> jobClass, String cronString, Map<String, Object> params) {
        JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName).build();
        // A null or empty params map leaves the job's data map empty.
        if (MapUtils.isNotEmpty(params)) {
            jobDetail.getJobDataMap().putAll(params);
        }
        try {
            log.debug("Create job {}, cron expression {}", jobName, cronString);
            // An invalid cron string makes `cronSchedule` throw a `RuntimeException`, which is not
            // a `SchedulerException` and passes through uncaught.
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(cronString);
            CronTrigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(jobName).withSchedule(scheduleBuilder).build();
            Scheduler scheduler = schedulerFactoryBean.getScheduler();
            // Scheduling a name that already has a job or trigger throws
            // `ObjectAlreadyExistsException`, so calling create twice for one name ends in
            // `ServiceException`; callers can check `isExists` first.
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 暂停任务
     *
     * @param jobName 任务名称
     */
    public void pause(String jobName) {
        log.debug("Pause job " + jobName);
        // A null name fails here with `IllegalArgumentException` before the scheduler is touched.
        Assert.notNull(jobName, "JobName can't be null");
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        try {
            // An unknown name is ignored silently rather than reported.
            if (this.isExists(jobName))
                scheduler.pauseJob(JobKey.jobKey(jobName));
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 恢复任务至调度器
     *
     * @param jobName 任务名称
     */
    public void resume(String jobName) {
        log.debug("Resume job " + jobName);
        Assert.notNull(jobName, "JobName can't be null");
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        try {
            // As with pause, a name with no trigger is ignored.
            if (this.isExists(jobName))
                scheduler.resumeJob(JobKey.jobKey(jobName));
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 删除任务
     *
     * @param jobName 任务名称
     */
    public void delete(String jobName) {
        log.debug("Delete job " + jobName);
        Assert.notNull(jobName, "JobName can't be null");
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        try {
            // Quartz's `deleteJob` also removes the triggers bound to the job.
            if (this.isExists(jobName))
                scheduler.deleteJob(JobKey.jobKey(jobName));
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 立即执行任务
     *
     * @param jobName 任务名称
     */
    public void runNow(String jobName) {
        log.debug("Run job " + jobName);
        Assert.notNull(jobName, "JobName can't be null");
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        try {
            // `triggerJob` fires one extra run now; the cron trigger and its next fire time stay
            // as they were.
            if (this.isExists(jobName))
                scheduler.triggerJob(JobKey.jobKey(jobName));
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * 更新扫描时间间隔
     *
     * @param jobName 任务名称
     * @param scan    更新的时间间隔
     */
    public void updateCron(String jobName, int scan) {
        log.debug("Update job " + jobName + " , scan every " + scan + " minute");
        Assert.notNull(jobName, "JobName can't be null");
        Scheduler scheduler = schedulerFactoryBean.getScheduler();
        TriggerKey triggerKey = TriggerKey.triggerKey(jobName);
        try {
            // There is no `isExists` check here. For an unknown name `getTrigger` returns null,
            // and the builder call below throws `NullPointerException`, which is not turned into
            // `ServiceException`. The cast also assumes the trigger was built by create.
            CronTrigger trigger = (CronTrigger) scheduler.getTrigger(triggerKey);
            // The interval is in minutes within each hour, e.g. scan 15 gives "0 0/15 * * * ?",
            // firing at second 0 of minutes 0, 15, 30 and 45.
            CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule("0 0/" + scan + " * * * ?");
            // `getTriggerBuilder` carries over the existing trigger's job key and other settings;
            // only the schedule is replaced.
            trigger = trigger.getTriggerBuilder().withIdentity(triggerKey) // 重新构建trigger
                    .withSchedule(scheduleBuilder).build();
            // Swapping the trigger under the same key keeps the name that `isExists` and the other
            // methods look up.
            scheduler.rescheduleJob(triggerKey, trigger);
        } catch (SchedulerException e) {
            log.error(e.getMessage());
            throw new ServiceException(e.getMessage());
        }
    }
}
