/*
 * Spring AOP advice that pins the current thread to the data source named by a method's DataSource
 * annotation for one call. It clears the thread's choice when the call returns or throws, so
 * DataSourceContext falls back to its primary.
 */
package com.bravara.cloud.config.datasource.dynamic.adapter;

import com.bravara.cloud.config.datasource.dynamic.DataSource;
import com.bravara.cloud.config.datasource.dynamic.support.DataSourceContext;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.ThrowsAdvice;

/**
 * DataSource Advice
 * 数据源切换时机
 */
public class DataSourceMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice, ThrowsAdvice {
    private static final Logger log = LoggerFactory.getLogger(DataSourceMethodAdvice.class);

    @Override
    public void before(Method method, Object[] args, Object target) {
        // Reads the annotation from the invoked Method. A name not registered in DataSourceContext
        // is ignored, so the thread keeps whatever choice it already had.
        String ds = method.getAnnotation(DataSource.class).value();
        if (DataSourceContext.contains(ds)) {
            log.debug("Switch to datasource {} ", ds);
            DataSourceContext.setDbType(ds);
        }
    }

    /**
     * Clearing on return keeps a pooled thread from carrying this choice into its next,
     * unannotated call.
     */
    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        // 移除数据源配置
        DataSourceContext.removeDbType();
    }

    /**
     * Runs when the method throws. Clearing the choice sends the thread back to PRIMARY.
     */
    public void afterThrowing(Method method, Object[] args, Object target, Throwable ex) {
        DataSourceContext.removeDbType();
    }
}
