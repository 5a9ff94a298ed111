/*
 * Selects only methods that carry the TxStart annotation for the advice set on this advisor. The
 * check is static: it looks at the method alone and ignores the target class.
 */
package com.bravara.cloud.rpc.transaction.aspectj;

import com.bravara.cloud.rpc.transaction.annotation.TxStart;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * 分布式事务协调者拦截切入点
 */
public class TxStartMethodMatcherPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    private static final long serialVersionUID = -4253096569097123122L;

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return method.isAnnotationPresent(TxStart.class);
    }
}
