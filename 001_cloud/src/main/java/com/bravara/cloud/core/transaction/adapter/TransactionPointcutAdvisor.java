/*
 * Selects, for the transaction advice, each method whose own declaration carries the project's
 * Transactional annotation; the target class plays no part in the match.
 */
package com.bravara.cloud.core.transaction.adapter;

import com.bravara.cloud.core.transaction.Transactional;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.lang.NonNull;

/**
 * 事务切点适配器
 *
 */
public class TransactionPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    private static final long serialVersionUID = 6686700401912137348L;

    @Override
    public boolean matches(@NonNull Method method, @NonNull Class<?> targetClass) {
        return method.isAnnotationPresent(Transactional.class);
    }
}
