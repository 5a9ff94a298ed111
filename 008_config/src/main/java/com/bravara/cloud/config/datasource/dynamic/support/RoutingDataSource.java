/*
 * Routes each connection request to the pool keyed by the calling thread's DataSourceContext
 * selection, "dataSource" (the primary) when nothing is selected.
 */
package com.bravara.cloud.config.datasource.dynamic.support;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源路由
 * <p>
 * AbstractRoutingDataSource 必须实现 determineCurrentLookupKey 方法
 * 用于确定需要查找的数据源的与DataSource相关联的lookup键
 */
public class RoutingDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DataSourceContext.getDbType();
    }
}
