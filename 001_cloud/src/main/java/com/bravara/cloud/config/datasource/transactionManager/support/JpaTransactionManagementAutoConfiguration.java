/*
 * Turns on proxy-based transaction management backed by a JPA transaction manager, but only when
 * some bean carries @EnableJpaTransactionManager and the JPA EntityManagerFactory class is on the
 * classpath. The bean method builds a JpaTransactionManager from the context's
 * EntityManagerFactory. That same bean is then injected back into this class and handed to Spring
 * as the manager used by @Transactional methods that name no manager.
 */
package com.bravara.cloud.config.datasource.transactionManager.support;

import com.bravara.cloud.config.datasource.transactionManager.EnableJpaTransactionManager;

import javax.annotation.Resource;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

/**
 * JpaTransaction 事务管理器集成配置
 */
@Configuration
@ConditionalOnBean(annotation = EnableJpaTransactionManager.class)
@ConditionalOnClass(name = "javax.persistence.EntityManagerFactory")
@EnableTransactionManagement(proxyTargetClass = true)
public class JpaTransactionManagementAutoConfiguration implements TransactionManagementConfigurer {
    private static final Logger log = LoggerFactory.getLogger(JpaTransactionManagementAutoConfiguration.class);

    @Resource
    private PlatformTransactionManager transactionManager;

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory factory) {
        log.debug("Configuring JpaTransactionManager.");
        // Transactions then run through the JPA EntityManager, and JDBC work on the same
        // DataSource can join them.
        return new JpaTransactionManager(factory);
    }

    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        // This manager is the default for @Transactional; because of proxyTargetClass, classes are
        // proxied through subclasses rather than interfaces.
        return transactionManager;
    }
}
