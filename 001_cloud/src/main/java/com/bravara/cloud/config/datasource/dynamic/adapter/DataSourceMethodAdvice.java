/*
 * Spring AOP advice that switches the current thread's data source key for methods annotated with
 * DataSource, then puts the earlier key back. before saves the current key on a per-thread stack
 * and sets the annotation's value if dataSources, which DataSourceRegister fills, contains it.
 * afterReturning or afterThrowing then pops the saved key through restore. RoutingDataSource reads
 * the key through getDataSource, so each nested annotated call sees its own pool and the caller's
 * pool returns when it exits.
 */
package com.bravara.cloud.config.datasource.dynamic.adapter;

import java.lang.reflect.Method;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.ThrowsAdvice;

/**
 * 动态数据源
 */
public class DataSourceMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice, ThrowsAdvice {
    private static final Logger log = LoggerFactory.getLogger(DataSourceMethodAdvice.class);
    // 默认数据源
    public static final String PRIMARY = "primary";
    // 存储数据源集合
    public static final Map<String, DataSource> dataSources = new HashMap<>();
    // 存储或保持当前线程中的数据源
    private static final ThreadLocal<String> contextHolder = new ThreadLocal<>();
    // 保存嵌套调用前的数据源
    private static final ThreadLocal<Deque<String>> previousHolder = ThreadLocal.withInitial(LinkedList::new);

    private static void restore() {
        Deque<String> previous = previousHolder.get();
        // Example: an outer call to A and an inner call to B push null and then A, so the stack is
        // [A, null]. The inner exit pops A and sets it. The outer exit pops null, finds the stack
        // empty, drops the per-thread deque and clears the key.
        String ds = previous.isEmpty() ? null : previous.pop();
        if (previous.isEmpty()) {
            previousHolder.remove();
        }
        if (ds == null) {
            contextHolder.remove();
        } else {
            contextHolder.set(ds);
        }
    }

    // 提供获取当前线程数据源的方法
    public static String getDataSource() {
        return contextHolder.get();
    }

    // 设置当前线程数据源
    public static void setDataSource(String dataSource) {
        contextHolder.set(dataSource);
    }

    /**
     * @param method 被调用的方法
     * @param args   调用的方法参数
     * @param target 调用的方法所属类的实例
     */
    @Override
    public void before(Method method, Object[] args, Object target) {
        String ds = method.getAnnotation(com.bravara.cloud.config.datasource.dynamic.DataSource.class).value();
        // The key is pushed even when the target is unknown, so every restore has exactly one
        // entry to pop and nesting stays balanced.
        previousHolder.get().push(contextHolder.get());
        if (dataSources.containsKey(ds)) {
            log.debug("切换至数据源 {}, by {}.", ds, method.getDeclaringClass().getName());
            contextHolder.set(ds);
        } else {
            log.debug("数据源 {} 不存在， 使用默认数据源 {}.", ds, PRIMARY);
        }
    }

    /**
     * @param returnValue 方法的结果对象
     * @param method      被调用的方法
     * @param args        调用方法的参数列表
     * @param target      目标对象
     */
    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        String ds = method.getAnnotation(com.bravara.cloud.config.datasource.dynamic.DataSource.class).value();
        log.debug(" 回收数据源 {}, by {}.", ds, method.getDeclaringClass().getName());
        // Runs only after a normal return; afterThrowing restores the key if the method throws.
        restore();
    }

    /**
     * ThrowsAdvice declares no methods, so Spring finds this one by reflection. It restores the
     * key, and the exception still propagates to the caller.
     */
    public void afterThrowing(Method method, Object[] args, Object target, Throwable ex) {
        restore();
    }
}
