/*
 * After bean construction, registers a task on the shared single-thread scheduled executor that
 * first runs 30 minutes after startup and then every 60 minutes. Each run tries to take a Redis
 * lock under a key built from this class's name. Only a caller that gets the lock executes the
 * MQTT publish chain for a randomly chosen stage, and it releases the lock afterwards.
 */
package com.bravara.cloud.admin.quartz;

import com.bravara.cloud.admin.support.MqttPublishChain;
import com.bravara.cloud.cache.provider.RedisLock;
import com.bravara.cloud.core.ApplicationComponents;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 智能提醒定时任务
 */
@Component
public class SmartReminderScheduledJob {
    /**
     * The key is the same for every instance of the application,
     * "bravara:scheduled:SmartReminderScheduledJob", which is what lets the lock decide a single
     * runner per tick.
     */
    private static final String key = "bravara:scheduled:".concat(SmartReminderScheduledJob.class.getSimpleName());
    private final RedisLock redisLock;

    public SmartReminderScheduledJob(RedisTemplate<String, String> redisTemplate) {
        this.redisLock = new RedisLock(redisTemplate);
    }

    @PostConstruct
    public void init() {
        ApplicationComponents.getSingleThreadScheduledExecutor()
                .scheduleAtFixedRate(() -> {
                    // 获取分布式锁，未获取到则跳过本次执行
                    String value = redisLock.getLockValue(3600 * 1L);
                    // When the lock is held elsewhere the run returns at once and waits for the
                    // next 60-minute tick.
                    if (!redisLock.lock(key, value)) return;
                    try {
                        MqttPublishChain.execute(MqttPublishChain.randomStage());
                    } catch (Exception e) {
                        // 本次执行失败不影响后续调度
                        e.printStackTrace();
                    } finally {
                        // Releasing in finally frees the lock after both success and failure,
                        // using the same value that was passed to lock.
                        redisLock.unlock(key, value);
                    }
                }, 30, 60, TimeUnit.MINUTES);
    }
}
