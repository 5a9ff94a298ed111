package com.bravara.cloud.rpc.transaction.aspectj;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.rpc.transaction.annotation.TxStart;
import com.bravara.cloud.rpc.transaction.bean.TxRequest;
import com.bravara.cloud.rpc.transaction.context.TxContext;

import java.lang.reflect.Method;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;

/**
 * 分布式事务协调者拦截器
 * 1. 开启事务
 * 2. 设置事务id
 * 3. 设置超时时间
 * 4. 设置事务过期时间
 */
public class TxStartMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice {
    private final IdGenerator idGenerator;

    public TxStartMethodAdvice(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    /**
     * 拦截之前
     *
     * @param method 方法
     * @param args   参数
     * @param target 目标
     */
    @Override
    public void before(Method method, Object[] args, Object target) {
        // Each intercepted call begins a new transaction with a fresh id. Timeout and expiry come
        // from this method's annotation.
        TxStart txStart = method.getAnnotation(TxStart.class);
        TxContext.start(new TxRequest()
                .id(idGenerator.nextId())
                .timeout(txStart.timeout())
                .expireTime(txStart.expireTime()));
    }

    /**
     * 返回后处理
     *
     * @param returnValue 返回参数
     * @param method      方法
     * @param args        参数
     * @param target      目标
     */
    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        // Runs only when the method returns normally; if it throws, this commit is skipped.
        TxContext.commit();
    }
}
