/*
 * Sets or clears a per-thread data source key around methods carrying the DataSource annotation.
 * doBefore stores the annotation's value only when it is a key of this class's own static
 * dataSources map, and otherwise leaves the thread's key as it was. doAfter then removes the key.
 */
package com.bravara.cloud.config.datasource.dynamic.adapter;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceAspectj {
    private static final Logger log = LoggerFactory.getLogger(DataSourceAspectj.class);
    public static final String PRIMARY = "primary";
    // 存储数据源集合
    public static final Map<String, DataSource> dataSources = new HashMap<>();
    // 存储或保持当前线程中的数据源
    private static final ThreadLocal<String> contextHolder = new ThreadLocal<>();

    // 提供获取当前线程数据源的方法
    public static String getDataSource() {
        return contextHolder.get();
    }

    // 设置当前线程数据源
    public static void setDataSource(String dataSource) {
        contextHolder.set(dataSource);
    }

    @Before("@annotation(db)")
    public void doBefore(JoinPoint jp, com.bravara.cloud.config.datasource.dynamic.DataSource db) {
        String target = db.value();
        if (dataSources.containsKey(target)) {
            log.debug("切换至数据源 {}, by {}.", db.value(), jp.getSignature());
            contextHolder.set(db.value());
        } else {
            log.debug("数据源 {} 不存在， 使用默认数据源 {}.", db.value(), PRIMARY);
        }
    }

    @After("@annotation(db)")
    public void doAfter(JoinPoint jp, com.bravara.cloud.config.datasource.dynamic.DataSource db) {
        log.debug(" 回收数据源 {}, by {}.", db.value(), jp.getSignature());
        // The key is removed rather than restored, so after a nested annotated call finishes, the
        // thread has no key even if an outer call had set one.
        contextHolder.remove();
    }
}
