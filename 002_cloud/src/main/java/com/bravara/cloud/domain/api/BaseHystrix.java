package com.bravara.cloud.domain.api;

import com.bravara.cloud.constants.HystrixConstants;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.hystrix.HystrixCommandProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.ColumnDefault;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * Equals and hashCode cover every field here, including the transient id and baseApis, because
 * there is no superclass state to add.
 */
@Data
@Accessors(chain = true)
@MappedSuperclass
@EqualsAndHashCode
public class BaseHystrix implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 609217708661782567L;

    /**
     * This is not a column, and the class declares no persistent identifier of its own.
     */
    @Transient
    protected String id;
    // 错误阈值百分比
    @Column
    protected Integer circuitBreakerErrorThresholdPercentage = HystrixConstants.circuitBreakerErrorThresholdPercentage;
    // 请求数
    @Column
    protected Integer circuitBreakerRequestVolumeThreshold = HystrixConstants.circuitBreakerRequestVolumeThreshold;
    // 短路后睡眠时间
    @Column
    protected Integer circuitBreakerSleepWindowInMilliseconds = HystrixConstants.circuitBreakerSleepWindowInMilliseconds;

    // 隔离策略, default: THREAD
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    protected HystrixCommandProperties.ExecutionIsolationStrategy executionIsolationStrategy = HystrixCommandProperties.ExecutionIsolationStrategy.THREAD;
    // 线程池默认核心线程数, default: 50
    @Column
    protected Integer threadCoreSize = 50;
    // 线程池默认线程池最大容纳线程数, default: 5000
    @Column
    protected Integer threadMaximumSize = 5000;
    // 信号量最大数
    @Column
    protected Integer executionIsolationSemaphoreMaxConcurrentRequests = HystrixConstants.executionIsolationSemaphoreMaxConcurrentRequests;
    // 启用fallback
    @Column
    @ColumnDefault("false")
    protected boolean fallbackEnabled = HystrixConstants.fallbackEnabled;
    // 信号量隔离fallback最大数
    @Column
    protected Integer fallbackIsolationSemaphoreMaxConcurrentRequests = HystrixConstants.fallbackIsolationSemaphoreMaxConcurrentRequests;
    // 超时时间
    @Column
    protected Integer executionTimeoutInMilliseconds = HystrixConstants.executionTimeoutInMilliseconds;

    /**
     * This is held only in memory and never stored with the breaker settings.
     */
    @Transient
    protected List<BaseApi> baseApis = new ArrayList<>();

    public Message<String> toMessage() {
        // The payload is this whole object as JSON. No headers are set, so receivers have only the
        // payload to go on.
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }
}
