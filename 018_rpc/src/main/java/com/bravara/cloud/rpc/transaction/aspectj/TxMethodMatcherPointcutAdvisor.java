/*
 * Selects only methods that carry the Tx annotation for the advice set on this advisor. The check
 * is static: it looks at the method alone and ignores the target class.
 */
package com.bravara.cloud.rpc.transaction.aspectj;

import com.bravara.cloud.rpc.transaction.annotation.Tx;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * 分布式事务参与者拦截切入点
 */
public class TxMethodMatcherPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    private static final long serialVersionUID = -2685701361394503357L;

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return method.isAnnotationPresent(Tx.class);
    }
}
