/*
 * Static, process-wide access point for shared application pieces. It reads the application name
 * from the dynamic property source and keeps a name-keyed registry of data caches. It lazily
 * creates the dictionary cache from the application context, builds new single-threaded executors,
 * and looks up messaging, event and MQTT client beans through ApplicationContextHold. All state
 * lives in static fields, so a cache registered by one component is seen by every other caller.
 */
package com.bravara.cloud.core;

import com.bravara.cloud.cache.IDataCache;
import com.bravara.cloud.cache.provider.DefaultDataCacheProvider;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.constants.Constants;
import com.bravara.cloud.core.cache.IDictData;
import com.bravara.cloud.core.event.support.EventManagerContext;
import com.bravara.cloud.message.ApiLogStreamClient;
import com.bravara.cloud.message.LogStreamClient;
import com.bravara.iot.client.MqttClient;
import com.netflix.config.DynamicPropertyFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.bus.SpringCloudBusClient;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 应用组件
 */
public class ApplicationComponents extends Constants {
    private static final Logger log = LoggerFactory.getLogger(ApplicationComponents.class);
    /**
     * Registry filled only by setDataCacheProvider; names never registered have no entry here.
     */
    private static final Map<String, IDataCache> dataCacheProvider = new HashMap<>();
    /**
     * volatile so the double-checked creation in getDictDataCacheProvider hands other threads a
     * fully published reference.
     */
    private static volatile IDataCache dictDataCacheProvider;

    public static String appName() {
        // Read on every call, falling back to "application" when spring.application.name is not
        // set.
        return DynamicPropertyFactory.getInstance().getStringProperty("spring.application.name", "application").get();
    }

    public static IDataCache getDataCacheProvider(String name) {
        // An unregistered name gets a fresh DefaultDataCacheProvider that is not stored, so two
        // calls for the same unknown name return different objects.
        return dataCacheProvider.containsKey(name) ? dataCacheProvider.get(name) : new DefaultDataCacheProvider();
    }

    public static void setDataCacheProvider(String name, IDataCache provider) {
        // Registering the same name again replaces the earlier provider.
        dataCacheProvider.put(name, provider);
    }

    public static IDictData getDictDataCacheProvider() {
        // The outer check skips the lock once a provider exists; the inner check stops two threads
        // that both saw null from each creating a bean.
        if (Objects.isNull(dictDataCacheProvider)) {
            synchronized (ApplicationComponents.class) {
                if (Objects.isNull(dictDataCacheProvider)) {
                    dictDataCacheProvider = ApplicationContextHold.createBean(IDataCache.class);
                }
            }
        }
        // The provider is cast to IDictData, so one that does not implement it, including one
        // passed to setDictDataCacheProvider, throws ClassCastException here.
        return (IDictData) dictDataCacheProvider;
    }

    public static ThreadPoolTaskExecutor getSingleThreadTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With one core and one max thread, tasks run one at a time in submission order. A
        // rejected task runs on the caller's thread instead of throwing. Each call returns a new,
        // already initialised executor.
        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(1);
        executor.setKeepAliveSeconds(0);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setThreadNamePrefix("AsyncTaskSingleExecutor-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        executor.initialize();
        return executor;
    }

    public static ScheduledThreadPoolExecutor getSingleThreadScheduledExecutor() {
        // Each call creates a separate scheduler with a single core thread.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(0, TimeUnit.NANOSECONDS);
        return executor;
    }

    /**
     * 获取事件管理器
     */
    public static EventManagerContext getEventManager() {
        // These getters look the bean up on every call instead of holding it.
        return ApplicationContextHold.getBean(EventManagerContext.class);
    }

    /**
     * 获取消息客户端
     */
    public static SpringCloudBusClient getCloudBusClient() {
        return ApplicationContextHold.getBean(SpringCloudBusClient.class);
    }

    /**
     * 获取日志流客户端
     */
    public static LogStreamClient getLogStreamClient() {
        return ApplicationContextHold.getBean(LogStreamClient.class);
    }

    /**
     * 获取接口日志流客户端
     */
    public static ApiLogStreamClient getApiLogStreamClient() {
        return ApplicationContextHold.getBean(ApiLogStreamClient.class);
    }

    /**
     * 获取Mqtt客户端
     */
    public static MqttClient getMqttClient() {
        return ApplicationContextHold.getBean(MqttClient.class);
    }

    public static void setDictDataCacheProvider(IDataCache provider) {
        // Once set, the lazy creation above is skipped.
        dictDataCacheProvider = provider;
    }
}
