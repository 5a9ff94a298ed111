/*
 * Wraps a method call in a Spring transaction built from the propagation, isolation and timeout on
 * the invoked method's Transactional annotation. It commits when the call returns normally. When
 * the call or the commit throws, it either rolls back or commits, depending on rollbackFor. Either
 * way it rethrows the failure as a ServiceException.
 */
package com.bravara.cloud.core.transaction.adapter;

import com.bravara.cloud.core.transaction.Transactional;
import com.bravara.cloud.exception.ServiceException;

import java.util.stream.Stream;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

/**
 * <p>Transactional事物注解的包裹实现
 */
public class TransactionAroundAdvice implements MethodInterceptor {
    private static final Logger log = LoggerFactory.getLogger(TransactionAroundAdvice.class);

    private final PlatformTransactionManager transactionManager;

    public TransactionAroundAdvice(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // The annotation is read from the invoked method itself, so the settings come from that
        // method's own annotation.
        Transactional tx = invocation.getMethod().getAnnotation(Transactional.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(tx.propagation().value());
        def.setIsolationLevel(tx.isolation().value());
        def.setTimeout(tx.timeout());

        // 开启事物
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            // 执行被注解的方法
            Object result = invocation.proceed();

            transactionManager.commit(status);

            return result;
        } catch (Exception e) {
            String error = StringUtils.hasText(e.getMessage()) ? e.getMessage() : "数据库操作异常";
            Class<? extends Throwable>[] classes = tx.rollbackFor();
            // An empty rollbackFor rolls back on any Exception. Otherwise a listed class must be
            // the thrown class or one of its supertypes: with {RuntimeException.class}, an
            // IllegalStateException rolls back but an IOException commits.
            boolean needRollback = classes.length == 0 || Stream.of(classes).anyMatch(clazz -> clazz.isAssignableFrom(e.getClass()));
            // If the commit above is what threw, the status is already completed, so neither a
            // second rollback nor a second commit is attempted.
            if (!status.isCompleted() && needRollback) {
                transactionManager.rollback(status);
            } else if (!status.isCompleted()) {
                transactionManager.commit(status);
            }
            // The thrown exception keeps only the message text, not the cause.
            throw new ServiceException(error);
        }
    }
}
