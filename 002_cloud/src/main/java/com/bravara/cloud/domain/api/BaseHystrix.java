/*
 * Holds persisted Hystrix circuit-breaker, isolation and timeout settings as a JPA mapped
 * superclass, and turns them into Hystrix command setters. Static helpers build the group and
 * command keys from an API's stage plus its group id or sn. buildHystrixCommandSetter copies an
 * instance's settings into command property defaults, adding a per-command thread pool only for
 * THREAD isolation. getHystrixTimeout reads the effective timeout from dynamic properties.
 * toMessage sends the object as JSON.
 */
package com.bravara.cloud.domain.api;

import com.bravara.cloud.constants.HystrixConstants;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;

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

@Data
@Accessors(chain = true)
@MappedSuperclass
@EqualsAndHashCode
public class BaseHystrix implements Serializable {
    private static final long serialVersionUID = 609217708661782567L;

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
    protected Integer threadCoreSize = HystrixConstants.coreSize;
    // 线程池默认线程池最大容纳线程数, default: 5000
    @Column
    protected Integer threadMaximumSize = HystrixConstants.maximumSize;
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
     * Not persisted and starts as an empty list; like id, it still takes part in equals and
     * hashCode.
     */
    @Transient
    protected List<BaseApi> baseApis = new ArrayList<>();

    /**
     * 命令分组: 发布环境 + API 分组, e.g. "RELEASE:g1"
     */
    public static String buildGroupKey(BaseApi api) {
        // String concatenation turns a null stage or group id into the text "null" rather than
        // throwing, so an incomplete API yields a key like "null:g1".
        return api.getStage() + ":" + api.getGroupId();
    }

    /**
     * 命令键: 发布环境 + API 标识, e.g. "RELEASE:sn1"
     */
    public static String buildCommandKey(BaseApi api) {
        return api.getStage() + ":" + api.getSn();
    }

    /**
     * Sets only the group and command names; every property stays at Hystrix's defaults unless the
     * caller adds more.
     */
    public static HystrixCommand.Setter getCommandSetter(String groupKey, String commandKey) {
        return HystrixCommand.Setter.withGroupKey(HystrixCommandGroupKey.Factory.asKey(groupKey))
                .andCommandKey(HystrixCommandKey.Factory.asKey(commandKey));
    }

    /**
     * hystrix.command.&lt;commandKey&gt;.execution.isolation.thread.timeoutInMilliseconds, else the "default"
     * command's, else HystrixConstants.executionTimeoutInMilliseconds; a null key reads the default only.
     */
    public static int getHystrixTimeout(String commandKey) {
        String property = "hystrix.command.%s.execution.isolation.thread.timeoutInMilliseconds";
        // The default command's timeout is read first so that it can serve as the fallback value
        // for the per-command lookup below.
        int timeout = DynamicPropertyFactory.getInstance().getIntProperty(String.format(property, "default"), HystrixConstants.executionTimeoutInMilliseconds).get();
        // For key "RELEASE:sn1" this reads
        // hystrix.command.RELEASE:sn1.execution.isolation.thread.timeoutInMilliseconds. If that is
        // unset it uses the default command's value, and if that is unset too, the constant.
        return commandKey == null ? timeout : DynamicPropertyFactory.getInstance().getIntProperty(String.format(property, commandKey), timeout).get();
    }

    /**
     * 命令配置取自熔断设置; a thread-isolated command gets its own pool, keyed by the command key.
     */
    public static HystrixCommand.Setter buildHystrixCommandSetter(String groupKey, String commandKey, BaseHystrix hystrix) {
        // Dynamic properties set for this command key still override these defaults. The Integer
        // fields are unboxed here, so a null setting throws NullPointerException.
        HystrixCommand.Setter setter = getCommandSetter(groupKey, commandKey).andCommandPropertiesDefaults(HystrixCommandProperties.Setter()
                .withCircuitBreakerErrorThresholdPercentage(hystrix.getCircuitBreakerErrorThresholdPercentage())
                .withCircuitBreakerRequestVolumeThreshold(hystrix.getCircuitBreakerRequestVolumeThreshold())
                .withCircuitBreakerSleepWindowInMilliseconds(hystrix.getCircuitBreakerSleepWindowInMilliseconds())
                .withExecutionIsolationStrategy(hystrix.getExecutionIsolationStrategy())
                .withExecutionIsolationSemaphoreMaxConcurrentRequests(hystrix.getExecutionIsolationSemaphoreMaxConcurrentRequests())
                .withFallbackIsolationSemaphoreMaxConcurrentRequests(hystrix.getFallbackIsolationSemaphoreMaxConcurrentRequests())
                .withExecutionTimeoutInMilliseconds(hystrix.getExecutionTimeoutInMilliseconds()));
        // With SEMAPHORE isolation no pool key or pool properties are set, and Hystrix then uses
        // its own pool keyed by the group.
        if (HystrixCommandProperties.ExecutionIsolationStrategy.THREAD.equals(hystrix.getExecutionIsolationStrategy())) {
            // Keying the pool by command key gives each command its own pool. Allowing the maximum
            // to diverge is required, because Hystrix otherwise ignores maximumSize and runs at
            // coreSize.
            setter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(commandKey))
                    .andThreadPoolPropertiesDefaults(HystrixThreadPoolProperties.Setter()
                            .withCoreSize(hystrix.getThreadCoreSize())
                            .withMaximumSize(hystrix.getThreadMaximumSize())
                            .withAllowMaximumSizeToDivergeFromCoreSize(true));
        }
        // The and-calls above change this same setter, so the pool settings are included in what
        // is returned.
        return setter;
    }

    public Message<String> toMessage() {
        // Serializes this object with the project's JSON helper and wraps the string as the
        // payload without adding custom headers.
        return MessageBuilder.withPayload(JSON.obj2json(this)).build();
    }
}
