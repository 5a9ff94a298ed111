/*
 * Reads the primary and named secondary data source settings from the Environment, builds a pool
 * for each and records them in DataSourceContext. It then replaces the "dataSource" bean
 * definition with a RoutingDataSource over those pools. Building happens in setEnvironment, which
 * Spring calls before postProcessBeanDefinitionRegistry, so the map and the primary pool are
 * filled by the time the router definition takes them. The primary is built first because each
 * secondary starts from its properties.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.kit.reflection.BeanConvertKit;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.Conventions;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.validation.DataBinder;

/**
 * 多数据源配置
 */
public class DataSourceRegister implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(DataSourceRegister.class);
    private static final String PRIMARY_PREFIX = "spring.datasource";
    private static final String MULTI_PREFIX = "spring.multi-datasource";
    /**
     * Read by initMultiDataSources as the starting point for every secondary, so
     * initPrimaryDataSource must have run before it.
     */
    private static DataSourceProperties defaultProperties;
    private static DataSource defaultDataSource;
    private Binder binder;

    @Override
    public void setEnvironment(@Nonnull Environment environment) {
        this.binder = Binder.get(environment);
        initPrimaryDataSource();
        initMultiDataSources();
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) {
        // The router is registered as "dataSource", which is also the PRIMARY key in the map. The
        // primary's own entry lives only inside the router's targets.
        // It takes the place of the pool that Boot's DataSourceAutoConfiguration registers under that
        // name.
        if (registry.containsBeanDefinition(DataSourceContext.PRIMARY)) {
            registry.removeBeanDefinition(DataSourceContext.PRIMARY);
        }
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(RoutingDataSource.class);
        // The primary pool serves lookups whose key is not among the targets. The targets are the
        // context map, keyed "dataSource" for the primary and by each configured name for the
        // rest.
        builder.addPropertyValue("defaultTargetDataSource", defaultDataSource);
        builder.addPropertyValue("targetDataSources", DataSourceContext.getDataSources());
        BeanDefinitionHolder holder = new BeanDefinitionHolder(builder.getBeanDefinition(), DataSourceContext.PRIMARY);
        BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory configurableListableBeanFactory) {
    }

    /**
     * 初始化主库
     */
    private void initPrimaryDataSource() {
        // When nothing is bound under spring.datasource, this does nothing and defaultDataSource
        // stays null.
        this.binder.bind(PRIMARY_PREFIX, DataSourceProperties.class).ifBound(properties -> {
            defaultProperties = properties;
            defaultDataSource = buildDataSource(defaultProperties);
            bindDataSource(defaultDataSource, PRIMARY_PREFIX);
            DataSourceContext.addDataSource(DataSourceContext.PRIMARY, defaultDataSource);
            log.info("The primary datasource has been injected");
        });
    }

    /**
     * 初始化分库
     */
    private void initMultiDataSources() {
        // Example: names [slave-1, report] binds spring.multi-datasource.slave-1 and
        // spring.multi-datasource.report. Each becomes a pool stored under its bare name, and only
        // slave-1 joins read-only round-robin because of its prefix. A listed name with no bound
        // properties is skipped.
        this.binder.bind(MULTI_PREFIX + ".names", Bindable.listOf(String.class))
                .ifBound(names -> names.forEach(name ->
                        this.binder.bind(MULTI_PREFIX + "." + name, DataSourceProperties.class).ifBound(properties ->
                                Optional.ofNullable(BeanConvertKit.convert(defaultProperties, DataSourceProperties.class)).ifPresent(dsProperties -> {
                                    // dsProperties comes from converting the primary's properties,
                                    // and the name's own bound properties are then passed to
                                    // copyProperties onto it before the pool is built.
                                    BeanConvertKit.copyProperties(properties, dsProperties);
                                    DataSource dataSource = buildDataSource(dsProperties);
                                    bindDataSource(dataSource, MULTI_PREFIX + "." + name);
                                    DataSourceContext.addDataSource(name, dataSource);
                                    log.info("The {} datasource has been injected", name);
                                }))));
    }

    /**
     * 创建数据源
     */
    private static DataSource buildDataSource(DataSourceProperties properties) {
        // An unset type falls back to HikariDataSource; initializeDataSourceBuilder supplies
        // driver, url, username and password from the properties.
        Class<? extends DataSource> type = properties.getType() == null ? HikariDataSource.class : properties.getType();
        return properties.initializeDataSourceBuilder()
                .type(type)
                .build();
    }

    /**
     * 绑定数据源信息到Bean
     */
    private void bindDataSource(DataSource dataSource, String prefix) {
        DataBinder dataBinder = new DataBinder(dataSource);
        dataBinder.setConversionService(new DefaultConversionService());
        dataBinder.setIgnoreInvalidFields(false);
        // Keys the pool class has no property for are skipped rather than failing the bind.
        dataBinder.setIgnoreUnknownFields(true);
        this.binder.bind(prefix, Bindable.mapOf(String.class, Object.class)).ifBound(values -> {
            MutablePropertyValues properties = new MutablePropertyValues();
            // Dashed keys become camel case to match the pool's setters, e.g. maximum-pool-size
            // becomes maximumPoolSize.
            values.forEach((key, value) -> properties.add(Conventions.attributeNameToPropertyName(key), value));
            // These were already applied through initializeDataSourceBuilder, so they are dropped
            // before binding; driver-class-name arrives here as driverClassName after the
            // conversion above.
            properties.removePropertyValue("type");
            properties.removePropertyValue("driverClassName");
            properties.removePropertyValue("url");
            properties.removePropertyValue("username");
            properties.removePropertyValue("password");
            dataBinder.bind(properties);
        });
    }
}
