/*
 * Spring configuration, active when a bean carries @EnableDynamicDataSource and JPA's
 * EntityManagerFactory is on the classpath, that supplies transaction managers and the advisor for
 * @DataSource. The property spring.datasource.master-slave.enabled chooses between two pairs.
 * False or absent gives the plain JPA and JDBC managers, and true gives
 * JpaDataSourceTransactionManager and DynamicDataSourceTransactionManager. The two JPA beans share
 * the name "transactionManager" and the two MyBatis ones the name "mybatis". The JPA manager that
 * gets built is remembered so annotationDrivenTransactionManager can offer it as the default for
 * @Transactional.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.config.datasource.dynamic.EnableDynamicDataSource;
import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodAdvice;
import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodMatcherPointcutAdvisor;
import com.bravara.cloud.config.datasource.dynamic.transaction.DynamicDataSourceTransactionManager;
import com.bravara.cloud.config.datasource.dynamic.transaction.JpaDataSourceTransactionManager;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.lang.NonNull;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

/**
 * 数据源自动配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(annotation = EnableDynamicDataSource.class)
@ConditionalOnClass(EntityManagerFactory.class)
@EnableTransactionManagement(proxyTargetClass = true)
public class DataSourceAutoConfiguration implements TransactionManagementConfigurer {
    private static final Logger log = LoggerFactory.getLogger(DataSourceAutoConfiguration.class);
    /**
     * Set by whichever of the two JPA factory methods runs; read by
     * annotationDrivenTransactionManager.
     */
    private PlatformTransactionManager transactionManager;

    @Bean
    @ConditionalOnClass(name = "org.springframework.orm.jpa.JpaTransactionManager")
    @ConditionalOnProperty(prefix = "spring.datasource.master-slave", name = "enabled", havingValue = "false", matchIfMissing = true)
    public PlatformTransactionManager transactionManager(EntityManagerFactory factory) {
        log.info("Bean '{}' has been injected", JpaTransactionManager.class.getName());
        JpaTransactionManager transactionManager = new JpaTransactionManager();
        transactionManager.setEntityManagerFactory(factory);
        this.transactionManager = transactionManager;
        return transactionManager;
    }

    @Bean("transactionManager")
    @ConditionalOnClass(name = "org.springframework.orm.jpa.JpaTransactionManager")
    @ConditionalOnProperty(prefix = "spring.datasource.master-slave", name = "enabled", havingValue = "true")
    public PlatformTransactionManager msTransactionManager(EntityManagerFactory factory) {
        log.info("Bean '{}' has been injected", JpaDataSourceTransactionManager.class.getName());
        JpaDataSourceTransactionManager transactionManager = new JpaDataSourceTransactionManager();
        transactionManager.setEntityManagerFactory(factory);
        this.transactionManager = transactionManager;
        return transactionManager;
    }

    @Bean("mybatis")
    @ConditionalOnClass(name = {"org.apache.ibatis.session.SqlSessionFactory", "org.mybatis.spring.SqlSessionFactoryBean"})
    @ConditionalOnProperty(prefix = "spring.datasource.master-slave", name = "enabled", havingValue = "false", matchIfMissing = true)
    public PlatformTransactionManager mybatisTransactionManager(DataSource dataSource) {
        log.info("Bean '{}' has been injected", DataSourceTransactionManager.class.getName());
        DataSourceTransactionManager transactionManager = new DataSourceTransactionManager();
        // The injected DataSource is the "dataSource" bean, which DataSourceRegister replaces with
        // the RoutingDataSource, so this manager follows the thread's selection.
        transactionManager.setDataSource(dataSource);
        return transactionManager;
    }

    @Bean("mybatis")
    @ConditionalOnClass(name = {"org.apache.ibatis.session.SqlSessionFactory", "org.mybatis.spring.SqlSessionFactoryBean"})
    @ConditionalOnProperty(prefix = "spring.datasource.master-slave", name = "enabled", havingValue = "true")
    public PlatformTransactionManager mybatisMsTransactionManager(DataSource dataSource) {
        log.info("Bean '{}' has been injected", DynamicDataSourceTransactionManager.class.getName());
        // Gets the same routed DataSource; the master-slave flag only changes which manager class
        // wraps it.
        DynamicDataSourceTransactionManager transactionManager = new DynamicDataSourceTransactionManager();
        transactionManager.setDataSource(dataSource);
        return transactionManager;
    }

    @Bean
    public Advisor dataSourceAdvisor() {
        DataSourceMethodMatcherPointcutAdvisor advisor = new DataSourceMethodMatcherPointcutAdvisor();
        advisor.setAdvice(new DataSourceMethodAdvice());
        // Order -1 runs this advisor before the transaction advisor, which
        // @EnableTransactionManagement leaves at the lowest precedence, so the data source is
        // switched before a transaction takes its connection.
        advisor.setOrder(-1);
        return advisor;
    }

    @NonNull
    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        // Only the JPA managers are stored in the field, so the MyBatis managers take effect only
        // where "mybatis" is named as the transaction manager.
        return this.transactionManager;
    }
}
