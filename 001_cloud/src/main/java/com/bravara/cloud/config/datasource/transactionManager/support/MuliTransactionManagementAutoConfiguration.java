/*
 * Registers two transaction managers side by side when a bean carries
 * @EnableMuliTransactionManager and JPA is on the classpath. One is a JDBC
 * DataSourceTransactionManager named "transactionManager", and the other is a
 * JpaTransactionManager named "jpa". Spring asks annotationDrivenTransactionManager for the
 * default used by plain @Transactional, and that method fetches the bean named
 * "transactionManager" from the BeanFactory. Code that needs JPA semantics must select the "jpa"
 * manager explicitly, for example with @Transactional("jpa").
 */
package com.bravara.cloud.config.datasource.transactionManager.support;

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
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

@Configuration
@ConditionalOnBean(annotation = EnableMuliTransactionManager.class)
@ConditionalOnClass(name = "javax.persistence.EntityManagerFactory")
@EnableTransactionManagement(proxyTargetClass = true)
public class MuliTransactionManagementAutoConfiguration implements TransactionManagementConfigurer {

    private static final Logger log = LoggerFactory.getLogger(MuliTransactionManagementAutoConfiguration.class);
    /**
     * The default is looked up by explicit name when asked for, so it is always the DataSource manager
     * and not the jpa bean. Matching by type alone would find two candidates.
     */
    @Autowired
    private BeanFactory beanFactory;

    /**
     * transactionManager 默认事务
     */
    @Bean(name = "transactionManager")
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        log.debug("Configuring DataSourceTransactionManager.");
        // This manager binds connections of the injected DataSource to the thread, so it covers
        // JDBC or MyBatis work but not EntityManager flushes.
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * jpa 事务管理器
     */
    @Bean(name = "jpa")
    public PlatformTransactionManager jpaTransactionManager(EntityManagerFactory factory) {
        log.debug("Configuring JpaTransactionManager.");
        // This manager is never the default; it is used only where a transaction names the
        // qualifier "jpa".
        return new JpaTransactionManager(factory);
    }

    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        log.debug("Configuring DataSourceTransactionManager Default.");
        // The lookup runs each time Spring asks, so it requires the bean named
        // "transactionManager" to exist and be assignable to PlatformTransactionManager, or
        // getBean throws.
        return beanFactory.getBean("transactionManager", PlatformTransactionManager.class);
    }
}
