/*
 * Spring AOP advice that switches the calling thread's data source selection to the name in a
 * method's @DataSource for the length of the call and then restores the caller's selection. A
 * per-thread stack lets nested annotated calls unwind in order.
 */
package com.bravara.cloud.config.datasource.dynamic.adapter;

import com.bravara.cloud.config.datasource.dynamic.DataSource;
import com.bravara.cloud.config.datasource.dynamic.support.DataSourceContext;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.ThrowsAdvice;
import org.springframework.lang.NonNull;

/**
 * 方法前置拦截器
 */
public class DataSourceMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice, ThrowsAdvice {
    // Selections of the enclosing calls, restored when a nested call ends.
    private static final ThreadLocal<Deque<String>> PREVIOUS = ThreadLocal.withInitial(ArrayDeque::new);

    @Override
    public void before(Method method, @NonNull Object[] args, Object target) {
        final DataSource dataSource = method.getAnnotation(DataSource.class);
        final String ds = dataSource.value();
        // The push happens even for an unknown name, so every before leaves exactly one entry for
        // restore to pop.
        PREVIOUS.get().push(DataSourceContext.getDbType());
        // An unknown name keeps the current selection.
        if (DataSourceContext.contains(ds)) {
            DataSourceContext.setDbType(ds);
        }
    }

    @Override
    public void afterReturning(Object returnValue, @NonNull Method method, @NonNull Object[] args, Object target) {
        restore();
    }

    public void afterThrowing(Method method, Object[] args, Object target, Throwable ex) {
        // Runs when the method throws, so the selection does not outlive the call.
        restore();
    }

    private static void restore() {
        // Restores the caller's selection; the outermost call clears it.
        Deque<String> previous = PREVIOUS.get();
        // Example: outer @DataSource("a") pushes "dataSource", inner @DataSource("b") pushes "a".
        // The inner end pops "a" and selects it. The outer end pops "dataSource", empties the
        // stack and clears the selection.
        String ds = previous.isEmpty() ? DataSourceContext.PRIMARY : previous.pop();
        if (previous.isEmpty()) {
            PREVIOUS.remove();
        }
        if (DataSourceContext.PRIMARY.equals(ds)) {
            DataSourceContext.removeDbType();
        } else {
            DataSourceContext.setDbType(ds);
        }
    }
}
