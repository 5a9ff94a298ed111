/*
 * Pointcut advisor whose static matcher picks methods annotated with @DataSource on the Method
 * itself; DataSourceAutoConfiguration pairs it with DataSourceMethodAdvice.
 */
package com.bravara.cloud.config.datasource.dynamic.adapter;

import com.bravara.cloud.config.datasource.dynamic.DataSource;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.lang.NonNull;

/**
 * 方法匹配器切面
 */
public class DataSourceMethodMatcherPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {

    private static final long serialVersionUID = -6212402488398549960L;

    @Override
    public boolean matches(Method method, @NonNull Class<?> targetClass) {
        return method.isAnnotationPresent(DataSource.class);
    }
}
