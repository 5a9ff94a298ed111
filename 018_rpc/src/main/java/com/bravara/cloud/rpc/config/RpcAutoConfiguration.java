/*
 * Base class for the RPC consumer and service configurations. It enables binding of RpcProperties
 * and injects them into rpcProperties for subclasses. It also declares two AOP advisor beans, one
 * carrying TxStartMethodAdvice and one carrying TxMethodAdvice. Both are built around the
 * application's IdGenerator bean.
 */
package com.bravara.cloud.rpc.config;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.transaction.aspectj.TxMethodAdvice;
import com.bravara.cloud.rpc.transaction.aspectj.TxMethodMatcherPointcutAdvisor;
import com.bravara.cloud.rpc.transaction.aspectj.TxStartMethodAdvice;
import com.bravara.cloud.rpc.transaction.aspectj.TxStartMethodMatcherPointcutAdvisor;

import javax.annotation.Resource;

import org.springframework.aop.Advisor;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Description: RPC配置类 <br>
 */
@EnableConfigurationProperties(RpcProperties.class)
public abstract class RpcAutoConfiguration {
    /**
     * Field-injected and protected, so subclasses read settings from it. It is filled only after
     * construction, so constructors must not use it.
     */
    @Resource
    protected RpcProperties rpcProperties;

    @Bean
    public Advisor txStartMethodMatcherPointcutAdvisor(IdGenerator idGenerator) {
        TxStartMethodMatcherPointcutAdvisor advisor = new TxStartMethodMatcherPointcutAdvisor();
        advisor.setAdvice(new TxStartMethodAdvice(idGenerator));
        return advisor;
    }

    @Bean
    public Advisor txMethodMatcherPointcutAdvisor(IdGenerator idGenerator) {
        TxMethodMatcherPointcutAdvisor advisor = new TxMethodMatcherPointcutAdvisor();
        advisor.setAdvice(new TxMethodAdvice(idGenerator));
        return advisor;
    }
}
