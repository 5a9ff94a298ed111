/*
 * Sends each connection request to the pool keyed by the current thread's key from
 * DataSourceMethodAdvice; a null key uses the default target.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import com.bravara.cloud.config.datasource.dynamic.adapter.DataSourceMethodAdvice;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class RoutingDataSource extends AbstractRoutingDataSource {
    /**
     * 动态数据源路由方法
     */
    @Override
    protected Object determineCurrentLookupKey() {
        return DataSourceMethodAdvice.getDataSource();
    }
}
