/*
 * Registers an AOP advisor that wraps Transactional-annotated methods in TransactionAroundAdvice,
 * backed by the bean named transactionManager. It applies only when a bean annotated with
 * EnableJpaRepositories exists and AspectJ, Spring's AspectJ auto-proxy support and JPA are on the
 * classpath.
 */
package com.bravara.cloud.core.transaction.support;

import com.bravara.cloud.core.transaction.adapter.TransactionAroundAdvice;
import com.bravara.cloud.core.transaction.adapter.TransactionPointcutAdvisor;

import javax.annotation.Resource;

import org.springframework.aop.Advisor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 事务配置
 *
 */
@AutoConfigureAfter(PlatformTransactionManager.class)
@Configuration
@ConditionalOnBean(annotation = EnableJpaRepositories.class)
@ConditionalOnClass(name = {
        "org.aspectj.lang.annotation.Aspect",
        "org.springframework.context.annotation.EnableAspectJAutoProxy",
        "javax.persistence.EntityManagerFactory"
})
public class TransactionAutoConfiguration {
    // Resolved by bean name, so the context must hold a PlatformTransactionManager registered as
    // transactionManager.
    @Resource(name = "transactionManager")
    private PlatformTransactionManager transactionManager;

    @Bean
    public Advisor transactionPointcutAdvisor() {
        TransactionPointcutAdvisor advisor = new TransactionPointcutAdvisor();
        // The advice receives the injected manager here, so field injection must be complete
        // before Spring calls this bean method.
        advisor.setAdvice(new TransactionAroundAdvice(transactionManager));
        return advisor;
    }
}
