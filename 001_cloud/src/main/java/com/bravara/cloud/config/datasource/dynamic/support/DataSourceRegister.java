/*
 * Reads data source settings from the Spring environment and registers a routing data source. When
 * a Druid pool is configured, it also registers Druid's SQL wall filter, stats servlet and web
 * stats filter. setEnvironment runs first and builds the pools: the primary from
 * spring.datasource, a Druid pool from spring.datasource.druid, and named pools listed under
 * spring.dynamicdatasource. registerBeanDefinitions then copies them into
 * DataSourceMethodAdvice.dataSources and registers bean primary as a RoutingDataSource over that
 * map. The static dataSourcesMap carries the Druid and named pools between the two calls.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.support.http.StatViewServlet;
import com.alibaba.druid.support.http.WebStatFilter;
import com.alibaba.druid.wall.WallConfig;
import com.alibaba.druid.wall.WallFilter;
import com.bravara.cloud.config.datasource.druid.support.DruidDataSourceProperties;
import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodAdvice;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.Conventions;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.StringUtils;
import org.springframework.validation.DataBinder;

public class DataSourceRegister implements ImportBeanDefinitionRegistrar, EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(DataSourceRegister.class);

    /**
     * Pool class used when a properties set names no type. It is loaded by name, so if the class
     * is absent, buildDataSource fails with a RuntimeException.
     */
    private static final String PRIMARY_DATASOURCE_TYPE = "com.zaxxer.hikari.HikariDataSource";
    // 默认数据源
    private static final String PRIMARY_PREFIX = "spring.datasource";
    // Druid 数据源
    private static final String DRUID_NAME = "druid";
    private static final String DRUID_PREFIX = "spring.datasource.druid";
    // 其他数据源
    private static final String SECONDARY_PREFIX = "spring.dynamicdatasource";
    // 数据源转换服务类
    private ConversionService conversionService = new DefaultConversionService();
    // 默认数据源
    private DataSource primaryDataSource;
    // 数据源列表
    private static Map<String, DataSource> dataSourcesMap = Maps.newHashMap();

    /**
     * Assigned at the start of setEnvironment. Every init and registry method binds through it, so
     * none of them may run before it is set.
     */
    private Binder binder;

    @Override
    public void setEnvironment(Environment environment) {
        binder = Binder.get(environment);

        // 初始化主数据源
        initPrimaryDataSource();

        // 初始化Druid数据源
        initDruidDataSource();

        // 初始化动态数据源
        initMoreDataSources();
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata annotationMetadata, BeanDefinitionRegistry registry) {
        // 注册动态数据源
        DataSourceMethodAdvice.dataSources.put("primary", primaryDataSource);
        // Named pools are copied after the primary, so a dynamic pool called primary would replace
        // it under that key. If spring.datasource did not bind, primaryDataSource is still null
        // and is stored as a null value.
        DataSourceMethodAdvice.dataSources.putAll(dataSourcesMap);

        // The bean named primary is the RoutingDataSource over all these pools, not the primary
        // pool itself.
        registry.registerBeanDefinition("primary", buildDataSourceBean());

        // 注册Druid过滤器
        if (dataSourcesMap.containsKey(DRUID_NAME)) {
            // The Druid web beans are registered only when the map holds a pool under the key
            // druid.
            BeanDefinitionBuilder wallFilterBuilder = BeanDefinitionBuilder.genericBeanDefinition(WallFilter.class);
            registryDruidWallFilter(wallFilterBuilder);
            // This bean gets its own WallConfig from buildWallConfig, a separate instance from the
            // one set on the Druid pool's wall filter.
            registry.registerBeanDefinition("wallFilter", wallFilterBuilder.getBeanDefinition());

            // 注册Druid Servlet
            BeanDefinitionBuilder servletBuilder = BeanDefinitionBuilder.genericBeanDefinition(ServletRegistrationBean.class);
            registryDruidServlet(servletBuilder);
            registry.registerBeanDefinition("druidServlet", servletBuilder.getBeanDefinition());

            // 注册Druid FilterBean
            BeanDefinitionBuilder filterBuilder = BeanDefinitionBuilder.genericBeanDefinition(FilterRegistrationBean.class);
            registryDruidFilterBean(filterBuilder);
            registry.registerBeanDefinition("filterRegistrationBean", filterBuilder.getBeanDefinition());
        }
    }

    /**
     * ifBound skips the lambda when nothing binds under spring.datasource, which leaves
     * primaryDataSource null.
     */
    private void initPrimaryDataSource() {
        binder.bind(PRIMARY_PREFIX, DataSourceProperties.class)
                .ifBound(properties -> {
                    this.primaryDataSource = buildDataSource(properties);
                    // Applies the remaining spring.datasource keys as bean properties after the
                    // pool has been built with its core settings.
                    dataBinder(this.primaryDataSource, PRIMARY_PREFIX);
                    log.debug("已加载主数据源");
                });
    }

    private void initDruidDataSource() {
        binder.bind(DRUID_PREFIX, DruidDataSourceProperties.class)
                .ifBound(properties -> {
                    // Every pool setting from DruidDataSourceProperties is copied here by hand
                    // before dataBinder runs.
                    DruidDataSource druidDataSource = new DruidDataSource();

                    // Config
                    druidDataSource.setUrl(properties.getUrl());
                    druidDataSource.setUsername(properties.getUsername());
                    druidDataSource.setPassword(properties.getPassword());

                    druidDataSource.setFailFast(properties.isFailFast());
                    druidDataSource.setInitialSize(properties.getInitialSize());
                    druidDataSource.setMinIdle(properties.getMinIdle());
                    druidDataSource.setMaxActive(properties.getMaxActive());
                    druidDataSource.setValidationQuery(properties.getValidationQuery());
                    druidDataSource.setValidationQueryTimeout(properties.getValidationQueryTimeout());
                    druidDataSource.setMaxWait(properties.getMaxWait());
                    druidDataSource.setTestWhileIdle(properties.isTestWhileIdle());
                    druidDataSource.setTestOnBorrow(properties.isTestOnBorrow());
                    druidDataSource.setTestOnReturn(properties.isTestOnReturn());
                    druidDataSource.setTimeBetweenEvictionRunsMillis(properties.getTimeBetweenEvictionRunsMillis());
                    druidDataSource.setMinEvictableIdleTimeMillis(properties.getMinEvictableIdleTimeMillis());
                    druidDataSource.setRemoveAbandoned(properties.isRemoveAbandoned());
                    druidDataSource.setRemoveAbandonedTimeout(properties.getRemoveAbandonedTimeout());
                    druidDataSource.setLogAbandoned(properties.isLogAbandoned());

                    // 按驱动设置数据库类型
                    String driverClassName = StringUtils.hasText(properties.getDriverClassName()) ?
                            properties.getDriverClassName() : String.valueOf(properties.getUrl());
                    // Without driver-class-name under spring.datasource.druid, the URL is checked
                    // instead. Drivers that are neither Oracle nor MySQL leave dbType unset.
                    if (driverClassName.contains("oracle")) {
                        // The substring tests are case-sensitive. A driver such as
                        // oracle.jdbc.OracleDriver or a URL starting jdbc:oracle selects Oracle,
                        // which also turns on prepared-statement pooling with at most 100 open
                        // statements per connection. A null URL becomes the text null and matches
                        // neither test.
                        druidDataSource.setDbType("oracle");
                        druidDataSource.setPoolPreparedStatements(true);
                        druidDataSource.setMaxOpenPreparedStatements(100);
                    } else if (driverClassName.contains("mysql")) {
                        druidDataSource.setDbType("mysql");
                    }

                    // Filters
                    try {
                        // Installs the stat and wall filters by alias. The loop then finds the
                        // WallFilter among the pool's proxy filters and gives it a config that
                        // allows multiple statements and comments.
                        druidDataSource.setFilters("stat, wall");
                        for (Filter filter : druidDataSource.getProxyFilters()) {
                            if (filter instanceof WallFilter) {
                                ((WallFilter) filter).setConfig(buildWallConfig());
                            }
                        }
                    } catch (SQLException e) {
                        // This is thrown from within setEnvironment, so a failure here stops the
                        // configuration from loading.
                        throw new IllegalStateException("Could not initial druid dataSource\n" + e);
                    }
                    log.debug("加载数据源类型: DruidDataSource, url: {}", properties.getUrl());

                    // registerBeanDefinitions tests for the key druid before it registers the
                    // Druid web beans.
                    dataSourcesMap.put(DRUID_NAME, druidDataSource);
                    // Binds every key under the prefix onto the pool again, including those set
                    // above, except the five that dataBinder drops. Keys with no matching pool
                    // property are skipped.
                    dataBinder(druidDataSource, DRUID_PREFIX);
                    log.debug("已加载Druid数据源 druidPrimary");
                });
    }

    private void initMoreDataSources() {
        // Example: names=[a,b] binds spring.dynamicdatasource.a and spring.dynamicdatasource.b. A
        // name with nothing bound under it is skipped. A repeated name, or one equal to druid,
        // replaces the earlier entry in dataSourcesMap.
        binder.bind(SECONDARY_PREFIX + ".names", Bindable.listOf(String.class))
                .ifBound(dataSourceNames -> dataSourceNames
                        .forEach(name -> binder
                                .bind(SECONDARY_PREFIX + "." + name, DataSourceProperties.class)
                                .ifBound(properties -> {
                                    DataSource ds = buildDataSource(properties);
                                    dataSourcesMap.put(name, ds);
                                    dataBinder(ds, SECONDARY_PREFIX + "." + name);
                                    log.debug("已加载其他数据源 {}", name);
                                })));
    }

    private DataSource buildDataSource(DataSourceProperties properties) {
        try {
            // The cast is unchecked, so the named class has to implement DataSource for the pool
            // to be usable.
            Class<? extends DataSource> dataSourceType = properties.getType() == null ?
                    (Class<? extends DataSource>) Class.forName(PRIMARY_DATASOURCE_TYPE) :
                    properties.getType();

            DataSourceBuilder factory = DataSourceBuilder
                    .create()
                    .driverClassName(properties.getDriverClassName())
                    .url(properties.getUrl())
                    .username(properties.getUsername())
                    .password(properties.getPassword())
                    .type(dataSourceType);

            log.debug("加载数据源类型: {}, url: {}", dataSourceType.getSimpleName(), properties.getUrl());
            // The built pool has only its driver, URL, username and password set; its other
            // settings come afterwards from dataBinder.
            return factory.build();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("数据源配置绑定错误.");
        }
    }

    /**
     * Example: spring.datasource.maximum-pool-size=10 binds as key maximum-pool-size, becomes
     * property maximumPoolSize and is set on a Hikari pool through setMaximumPoolSize. The five
     * core keys are removed because DataSourceBuilder already applied them. Because
     * ignoreUnknownFields is set, keys that match no property are skipped.
     */
    private void dataBinder(DataSource dataSource, String prefix) {
        DataBinder dataBinder = new DataBinder(dataSource);
        dataBinder.setConversionService(conversionService);
        dataBinder.setIgnoreInvalidFields(false);
        dataBinder.setIgnoreUnknownFields(true);
        binder.bind(prefix, Bindable.mapOf(String.class, Object.class))
                .ifBound(values -> {
                    MutablePropertyValues propertys = new MutablePropertyValues();
                    values.forEach((key, value) -> propertys.add(Conventions.attributeNameToPropertyName(key), value));
                    propertys.removePropertyValue("type");
                    propertys.removePropertyValue("driverClassName");
                    propertys.removePropertyValue("url");
                    propertys.removePropertyValue("username");
                    propertys.removePropertyValue("password");
                    dataBinder.bind(propertys);
                });
    }

    private GenericBeanDefinition buildDataSourceBean() {
        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(RoutingDataSource.class);
        beanDefinition.setSynthetic(true);
        MutablePropertyValues mpv = beanDefinition.getPropertyValues();
        // AbstractRoutingDataSource falls back to this default when the thread's key is null or
        // not among the targets, so calls outside any annotated method use the primary pool.
        mpv.addPropertyValue("defaultTargetDataSource", primaryDataSource);
        mpv.addPropertyValue("targetDataSources", DataSourceMethodAdvice.dataSources);
        return beanDefinition;
    }

    private void registryDruidWallFilter(BeanDefinitionBuilder filterBuilder) {
        filterBuilder.addPropertyValue("config", buildWallConfig());
    }

    private WallConfig buildWallConfig() {
        WallConfig wallConfig = new WallConfig();
        // Each call returns a new config, so the pool's filter and the wallFilter bean never share
        // one instance.
        wallConfig.setMultiStatementAllow(true);
        wallConfig.setCommentAllow(true);
        return wallConfig;
    }

    private void registryDruidServlet(BeanDefinitionBuilder servletBuilder) {
        // The druid properties are bound a second time here. If nothing binds, the servlet
        // registration is left without a servlet, mappings or parameters.
        binder.bind(DRUID_PREFIX, DruidDataSourceProperties.class)
                .ifBound(properties -> {
                    Map<String, String> initParameters = new LinkedHashMap<>();
                    initParameters.put("resetEnable", "false");

                    if (StringUtils.hasText(properties.getLoginAllow())) {
                        initParameters.put("allow", properties.getLoginAllow());
                    }

                    if (StringUtils.hasText(properties.getLoginDeny())) {
                        initParameters.put("deny", properties.getLoginDeny());
                    }

                    // A login is added only when both username and password are non-empty. If just
                    // one of them is set, neither is added.
                    if (!StringUtils.isEmpty(properties.getLoginUsername()) && !StringUtils.isEmpty(properties.getLoginPassword())) {
                        initParameters.put("loginUsername", properties.getLoginUsername());
                        initParameters.put("loginPassword", properties.getLoginPassword());
                    }

                    servletBuilder.addPropertyValue("servlet", new StatViewServlet());
                    servletBuilder.addPropertyValue("urlMappings", properties.getUrlPattern());
                    servletBuilder.addPropertyValue("initParameters", initParameters);
                });
    }

    private void registryDruidFilterBean(BeanDefinitionBuilder filterBuilder) {
        Map<String, String> initParameters = new LinkedHashMap<>();
        initParameters.put("exclusions", "*.js,*.gif,*.jpg,*.png,*.css,*.ico,/druid/*");

        filterBuilder.addPropertyValue("initParameters", initParameters);
        filterBuilder.addPropertyValue("filter", new WebStatFilter());
        filterBuilder.addPropertyValue("urlPatterns", "/*");
    }
}
