/*
 * Registers two independent transaction managers when a bean carries EnableMuliTransactionManager
 * and JPA is on the classpath. A JDBC manager on the DataSource bean is named transactionManager,
 * and a JPA manager is named jpa. The JDBC one is returned as the default for @Transactional, so
 * JPA work must name jpa explicitly.
 */
package com.bravara.cloud.config.datasource.muliTransaction;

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
@ConditionalOnClass(EntityManagerFactory.class)
@EnableTransactionManagement(proxyTargetClass = true)
public class MuliTransactionManagementAutoConfiguration implements TransactionManagementConfigurer {
    private static final Logger log = LoggerFactory.getLogger(MuliTransactionManagementAutoConfiguration.class);
    @Autowired
    private BeanFactory beanFactory;

    /**
     * Spring JDBC PlatformTransactionManager
     */
    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        log.info("Bean '{}' has been injected", DataSourceTransactionManager.class.getName());
        // The bean method name makes this bean transactionManager, the name that
        // annotationDrivenTransactionManager looks up.
        return new DataSourceTransactionManager(dataSource);
    }

    /**
     * jpa PlatformTransactionManager
     */
    @Bean(value = "jpa")
    public PlatformTransactionManager jpaTransactionManager(EntityManagerFactory factory) {
        log.info("Bean '{}' has been injected", JpaTransactionManager.class.getName());
        return new JpaTransactionManager(factory);
    }

    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        // Fetches the bean by name from the BeanFactory each time it is called. It therefore
        // returns whichever PlatformTransactionManager is registered as transactionManager,
        // normally the JDBC one defined above.
        return beanFactory.getBean("transactionManager", PlatformTransactionManager.class);
    }
}
