/*
 * Builds Hystrix command setters for an API route. The API's own BaseHystrix settings are used
 * unless none are configured or fallback is enabled. In that case Zuul-style defaults apply: the
 * isolation strategy from ZuulProperties, the global Hystrix timeout, and either semaphore limits
 * or a per-command thread pool key. Ribbon settings are read from dynamic "ribbon.*" properties
 * only to warn when that timeout is shorter than the worst-case Ribbon retry time.
 */
package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.constants.HystrixConstants;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;
import com.netflix.config.DynamicPropertyFactory;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixThreadPoolKey;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;

/**
 * Description : HystrixCommand config
 */
public class HystrixSetter {
    private static final Logger log = LoggerFactory.getLogger(HystrixSetter.class);

    /**
     * Ribbon timeout
     */
    private static int getTimeout(String property, int defaultValue) {
        // Reads "ribbon." plus the name, such as "ribbon.ReadTimeout", and returns defaultValue
        // when it is unset.
        return DynamicPropertyFactory.getInstance()
                .getIntProperty("ribbon.".concat(property), defaultValue)
                .get();
    }

    private static int getRibbonTimeout() {
        int ribbonReadTimeout = getTimeout("ReadTimeout", 1000);
        int ribbonConnectTimeout = getTimeout("ConnectTimeout", 1000);
        int maxAutoRetries = getTimeout("MaxAutoRetries", 1);
        int maxAutoRetriesNextServer = getTimeout("MaxAutoRetriesNextServer", 1);
        // Worst case across all attempts: with the defaults, (1000 + 1000) * (1 + 1) * (1 + 1) =
        // 8000 ms.
        return (ribbonReadTimeout + ribbonConnectTimeout) * (maxAutoRetries + 1) * (maxAutoRetriesNextServer + 1);
    }

    private static int getZuulHystrixTimeout() {
        int ribbonTimeout = getRibbonTimeout();
        int hystrixTimeout = BaseHystrix.getHystrixTimeout(null);
        // The comparison only logs; the Hystrix timeout is returned even when it is shorter than
        // the Ribbon total.
        if (hystrixTimeout < ribbonTimeout) {
            log.warn("The Hystrix timeout of {}ms for the command ribbon is set lower than the combination of the Ribbon read and connect timeout {}ms", hystrixTimeout, ribbonTimeout);
        }
        return hystrixTimeout;
    }

    /**
     * 默认zuul HystrixCommand配置
     */
    private static HystrixCommand.Setter defaultHystrixCommandSetter(String groupKey, String commandKey, ZuulProperties zuulProperties) {
        HystrixCommand.Setter commandSetter = BaseHystrix.getCommandSetter(groupKey, commandKey);
        HystrixCommandProperties.Setter setter = HystrixCommandProperties.Setter()
                .withExecutionIsolationStrategy(zuulProperties.getRibbonIsolationStrategy())
                .withExecutionTimeoutInMilliseconds(getZuulHystrixTimeout()); // 使用Hystrix超时时间
        // Semaphore isolation sets the Zuul semaphore cap and a constant fallback cap; any other
        // strategy gets its own thread pool instead.
        if (HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE.equals(zuulProperties.getRibbonIsolationStrategy())) {
            setter.withExecutionIsolationSemaphoreMaxConcurrentRequests(zuulProperties.getSemaphore().getMaxSemaphores())
                    .withFallbackIsolationSemaphoreMaxConcurrentRequests(HystrixConstants.fallbackIsolationSemaphoreMaxConcurrentRequests);
        } else {
            // The pool key is the configured prefix followed by the command key, so each command
            // gets a separate pool.
            String threadPoolKey = zuulProperties.getThreadPool().getThreadPoolKeyPrefix() + commandKey;
            commandSetter.andThreadPoolKey(HystrixThreadPoolKey.Factory.asKey(threadPoolKey));
        }
        return commandSetter.andCommandPropertiesDefaults(setter);
    }

    /**
     * Get Hystrix command setter from the route configuration
     */
    public static HystrixCommand.Setter hystrixCommandSetter(BaseApi api, ZuulProperties zuulProperties) {
        String groupKey = BaseHystrix.buildGroupKey(api);
        String commandKey = BaseHystrix.buildCommandKey(api);
        BaseHystrix hystrix = api.getBaseHystrix();
        // 未配置或启用降级时使用默认配置
        if (Objects.isNull(hystrix) || hystrix.isFallbackEnabled()) {
            return defaultHystrixCommandSetter(groupKey, commandKey, zuulProperties);
        }
        // Reached only when explicit settings exist and fallback is disabled; these settings
        // replace the Zuul defaults entirely.
        return BaseHystrix.buildHystrixCommandSetter(groupKey, commandKey, hystrix);
    }
}
