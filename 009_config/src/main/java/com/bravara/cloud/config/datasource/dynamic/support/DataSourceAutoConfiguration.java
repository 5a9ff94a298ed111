/*
 * Wires dynamic data source switching when a bean carries EnableDynamicDataSource and JPA is on
 * the classpath. It registers a JPA-backed transaction manager as the default for @Transactional,
 * an optional MyBatis manager bound to the DataSource bean, and the advisor that applies
 * DataSourceMethodAdvice to matched methods.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.config.datasource.dynamic.EnableDynamicDataSource;
import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodAdvice;
import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodMatcherPointcutAdvisor;
import com.bravara.cloud.config.datasource.dynamic.transaction.DynamicDataSourceTransactionManager;
import com.bravara.cloud.config.datasource.dynamic.transaction.JpaDataSourceTransactionManager;

import javax.annotation.Resource;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

/**
 * Dynamic DataSource Auto Configuration
 * 多数据源配置
 */
@Configuration
@ConditionalOnBean(annotation = EnableDynamicDataSource.class)
@ConditionalOnClass(EntityManagerFactory.class)
@EnableTransactionManagement(proxyTargetClass = true)
public class DataSourceAutoConfiguration implements TransactionManagementConfigurer {
    private static final Logger log = LoggerFactory.getLogger(DataSourceAutoConfiguration.class);

    /**
     * Resolved by bean name, so it receives the JpaDataSourceTransactionManager built by the
     * transactionManager method below, which annotationDrivenTransactionManager then returns as
     * the default.
     */
    @Resource(name = "transactionManager")
    private PlatformTransactionManager transactionManager;

    /**
     * jpa PlatformTransactionManager
     */
    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory factory) {
        log.info("Bean '{}' has been injected", JpaDataSourceTransactionManager.class.getName());
        JpaDataSourceTransactionManager transactionManager = new JpaDataSourceTransactionManager();
        transactionManager.setEntityManagerFactory(factory);
        return transactionManager;
    }

    /**
     * mybatis PlatformTransactionManager
     */
    @Bean(value = "mybatis")
    @ConditionalOnClass(name = {"org.apache.ibatis.session.SqlSessionFactory", "org.mybatis.spring.SqlSessionFactoryBean"})
    public PlatformTransactionManager mybatisDataSourceTransactionManager(DataSource dataSource) {
        // Registered only when both MyBatis classes are present. Because it is not the
        // annotation-driven default, transactions use it only when they name the bean, as in
        // @Transactional("mybatis").
        log.info("Bean '{}' has been injected", DynamicDataSourceTransactionManager.class.getName());
        DynamicDataSourceTransactionManager transactionManager = new DynamicDataSourceTransactionManager();
        transactionManager.setDataSource(dataSource);
        return transactionManager;
    }

    @Bean
    public Advisor dataSourceAdvisor() {
        DataSourceMethodMatcherPointcutAdvisor advisor = new DataSourceMethodMatcherPointcutAdvisor();
        advisor.setAdvice(new DataSourceMethodAdvice());
        // Order -1 gives this advisor higher precedence than advisors left at the lowest
        // precedence, such as the default transaction advisor, so the data source is chosen before
        // a transaction opens.
        advisor.setOrder(-1);
        return advisor;
    }

    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        return transactionManager;
    }
}
