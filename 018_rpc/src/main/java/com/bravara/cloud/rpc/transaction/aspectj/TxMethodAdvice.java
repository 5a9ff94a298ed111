/*
 * Runs before each call that its advisor matches and records the call as a distributed transaction
 * participant. It reads the method's Tx annotation and its reflection data, builds a Participant
 * with a fresh id from the injected IdGenerator, and hands it to TxContext.join.
 */
package com.bravara.cloud.rpc.transaction.aspectj;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.rpc.transaction.annotation.Tx;
import com.bravara.cloud.rpc.transaction.bean.Participant;
import com.bravara.cloud.rpc.transaction.context.TxContext;

import java.lang.reflect.Method;

import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.util.Assert;

/**
 * 分布式事务参与者拦截器
 * 1. 为参与者设置id，作为事务提交标识
 * 2. 寻找该方法实现的接口作为信息记录
 * 3. 记录当前参与者
 */
public class TxMethodAdvice implements MethodBeforeAdvice {
    private final IdGenerator idGenerator;

    public TxMethodAdvice(IdGenerator idGenerator) {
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
        // Only methods carrying Tx should reach here. Without it, tx is null and reading
        // cancelMethod below throws.
        Tx tx = method.getAnnotation(Tx.class);

        // Only the first interface of the declaring class is recorded as className. A class with
        // no interfaces fails the assertion with IllegalArgumentException.
        Class<?>[] interfaces = method.getDeclaringClass().getInterfaces();
        Assert.notEmpty(interfaces, "Must implement an interface");

        TxContext.join(new Participant().id(idGenerator.nextId())
                .className(interfaces[0].getName())
                .methodName(method.getName())
                .parameterTypes(method.getParameterTypes())
                .parameters(args)
                .cancelMethod(tx.cancelMethod())
                .timeout(tx.timeout()));
    }
}
