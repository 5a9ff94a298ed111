/*
 * Registers two transaction managers, a JDBC one under the bean name "transactionManager" and a
 * JPA one under "jpa", and makes the JDBC one the default for annotation-driven transactions. It
 * applies only when some bean carries EnableMuliTransactionManager and EntityManagerFactory is on
 * the classpath. The default is cached in a field when its bean method runs, and is looked up by
 * name if asked for earlier.
 */
package com.bravara.cloud.config.datasource.muliTransaction;

import com.bravara.cloud.config.datasource.transactionManager.EnableMuliTransactionManager;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

/**
 * Description: 事务管理自动配置方式
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(annotation = EnableMuliTransactionManager.class)
@ConditionalOnClass(EntityManagerFactory.class)
@EnableTransactionManagement(proxyTargetClass = true)
public class MuliTransactionManagementAutoConfiguration implements TransactionManagementConfigurer {
    private static final Logger log = LoggerFactory.getLogger(MuliTransactionManagementAutoConfiguration.class);
    /**
     * Set only as a side effect of the bean method below, so it stays null until Spring has
     * created that bean.
     */
    private PlatformTransactionManager transactionManager;
    @Autowired
    private BeanFactory beanFactory;


    /**
     * The bean name defaults to the method name, "transactionManager", which is the name looked up
     * in annotationDrivenTransactionManager.
     */
    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        log.info("Bean '{}' has been injected", DataSourceTransactionManager.class.getName());
        transactionManager = new DataSourceTransactionManager(dataSource);
        return transactionManager;
    }

    /**
     * The explicit name lets a transactional method pick JPA by qualifier "jpa" instead of the
     * default.
     */
    @Bean("jpa")
    @ConditionalOnClass(name = "org.springframework.orm.jpa.JpaTransactionManager")
    public PlatformTransactionManager jpaTransactionManager(EntityManagerFactory factory) {
        log.info("Bean '{}' has been injected", JpaTransactionManager.class.getName());
        return new JpaTransactionManager(factory);
    }

    @NonNull
    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        // With proxyBeanMethods false, calling transactionManager(...) here would build a separate
        // unmanaged instance, so the singleton is fetched from the bean factory instead.
        if (transactionManager == null) {
            return beanFactory.getBean("transactionManager", PlatformTransactionManager.class);
        }
        return transactionManager;
    }
}
