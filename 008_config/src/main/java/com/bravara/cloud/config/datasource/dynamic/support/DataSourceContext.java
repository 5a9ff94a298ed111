/*
 * Static registry of named DataSources plus a per-thread selection of which one to use.
 * RoutingDataSource reads the selection as its lookup key, and an unset selection means
 * "dataSource", the primary. The transaction hooks move read-only transactions onto a slave pool
 * in turn and release it afterwards, leaving selections made through @DataSource alone.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.kit.AtomicIntegerRoundRobin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源上下文
 */
public abstract class DataSourceContext {
    private static final Logger log = LoggerFactory.getLogger(DataSourceContext.class);
    public static final String PRIMARY = "dataSource";
    public static final String SLAVE_PREFIX = "slave-";
    private static final ThreadLocal<String> LOCAL_REQUEST = new ThreadLocal<>();
    /**
     * Insertion order is kept, so the slave list built from its keys has a stable order for
     * round-robin. This same map object is passed to RoutingDataSource as its targets.
     */
    private static final Map<String, DataSource> DATA_SOURCES = new LinkedHashMap<>();
    private static final AtomicIntegerRoundRobin ROUND_ROBIN = new AtomicIntegerRoundRobin();

    public static DataSource getDataSource(String key) {
        // Any key not in the map falls back to the primary entry.
        return DATA_SOURCES.containsKey(key) ? DATA_SOURCES.get(key) : DATA_SOURCES.get(PRIMARY);
    }

    public static void addDataSource(String key, DataSource dataSource) {
        DATA_SOURCES.put(key, dataSource);
    }

    public static DataSource getDefaultDataSource() {
        return DATA_SOURCES.get(PRIMARY);
    }

    public static Map<String, DataSource> getDataSources() {
        return DATA_SOURCES;
    }

    public static void removeDataSource(String key) {
        DATA_SOURCES.remove(key);
    }

    /**
     * 轮询选择一个从库作为当前数据源
     */
    public static void setReadOnlyDataSource() {
        // Example: keys dataSource, slave-1, report, slave-2 give [slave-1, slave-2], and the
        // index from ROUND_ROBIN for size 2 picks one. With no slave keys nothing is set and the
        // thread keeps its selection.
        Optional.of(DATA_SOURCES.keySet().stream()
                .filter(datasource -> !PRIMARY.equals(datasource))
                .filter(datasource -> datasource.startsWith(SLAVE_PREFIX))
                .collect(Collectors.toList()))
                .filter(slaves -> slaves.size() > 0)
                .ifPresent(slaves -> setDbType(slaves.get(ROUND_ROBIN.totalIndex(slaves.size()).getAndIncrement())));
    }

    /**
     * 事务开始: 只读事务轮询使用从库; 已用 @DataSource 选定的数据源不变
     */
    public static void beginTransaction(boolean readOnly) {
        // An unset selection counts as PRIMARY, so a read-only transaction on a thread with no
        // @DataSource choice is moved to a slave.
        if (readOnly && PRIMARY.equals(getDbType())) {
            setReadOnlyDataSource();
        }
    }

    /**
     * 事务结束: 只释放只读事务选用的从库
     */
    public static void endTransaction() {
        if (getDbType().startsWith(SLAVE_PREFIX)) {
            removeDbType();
        }
    }

    /**
     * 是否包含数据源
     *
     * @param dataSource 数据源keyName
     * @return boolean
     */
    public static boolean contains(String dataSource) {
        return DATA_SOURCES.containsKey(dataSource);
    }

    /**
     * 取得当前数据源
     *
     * @return keyName
     */
    public static String getDbType() {
        return LOCAL_REQUEST.get() != null ? LOCAL_REQUEST.get() : DataSourceContext.PRIMARY;
    }

    /**
     * 设置当前数据源
     */
    public static void setDbType(String dataSource) {
        log.trace("Switch to data source {}", dataSource);
        LOCAL_REQUEST.set(dataSource);
    }

    /**
     * 清除数据源
     */
    public static void removeDbType() {
        LOCAL_REQUEST.remove();
    }
}
