package com.bravara.cloud.config.datasource.dynamic.adapter;

import com.bravara.cloud.config.datasource.dynamic.DataSource;
import com.bravara.cloud.config.datasource.dynamic.support.DataSourceContext;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.lang.NonNull;

/**
 * 方法前置拦截器
 */
public class DataSourceMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice {

    @Override
    public void before(Method method, @NonNull Object[] args, Object target) {
        // Only methods matched by the advisor reach here, so the annotation is present.
        final DataSource dataSource = method.getAnnotation(DataSource.class);
        final String ds = dataSource.value();
        // Unknown keys are ignored, leaving the thread's current selection, which is primary by
        // default.
        if (DataSourceContext.contains(ds)) {
            DataSourceContext.setDbType(ds);
        }
    }

    @Override
    public void afterReturning(Object returnValue, @NonNull Method method, @NonNull Object[] args, Object target) {
        // Runs only when the method returns normally.
        DataSourceContext.removeDbType();
    }
}
