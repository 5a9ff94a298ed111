/*
 * Keeps the registered data source names in a static list shared by all threads, and each thread's
 * chosen name in a ThreadLocal. Callers can set, read and clear a choice without passing it
 * around, and an unset thread reads PRIMARY.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.kit.AtomicIntegerKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * DataSource Context
 * 数据源上下文内容
 */
public abstract class DataSourceContext {
    /**
     * 默认数据源ID
     */
    public final static String PRIMARY = "dataSource";
    /**
     * 数据库列表 缓存使用
     */
    private static final List<String> dataSources = new ArrayList<>();
    /**
     * 当前线程使用的数据源
     */
    private final static ThreadLocal<String> contextHolder = new ThreadLocal<>();

    public static void initializeDataSources(Set<String> data) {
        dataSources.addAll(data);
    }

    /**
     * 从库只读数据源 - 轮询切换
     */
    public static void setReadOnlyDataSource() {
        // With more than two names, PRIMARY is filtered out, so [dataSource, s1, s2] picks among
        // [s1, s2]. With two or fewer names the whole list is used, so [dataSource, s1] picks
        // among both.
        List<String> slaves = dataSources.size() > 2 ? dataSources.stream().filter(datasource -> !PRIMARY.equals(datasource)).collect(Collectors.toList()) : dataSources;
        if (slaves.size() > 0) setDbType(slaves.get(roundRobin(slaves.size())));
    }

    public static boolean contains(String dataSource) {
        return dataSources.contains(dataSource);
    }

    public static String getDbType() {
        return Objects.nonNull(contextHolder.get()) ? contextHolder.get() : PRIMARY;
    }

    public static void setDbType(String dataSource) {
        contextHolder.set(dataSource);
    }

    public static void removeDbType() {
        contextHolder.remove();
    }

    /**
     * 轮询
     */
    private static int roundRobin(int index) {
        return AtomicIntegerKit.getAndIncrement(index);
    }
}
