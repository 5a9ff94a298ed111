/*
 * Binds settings under the ribbon prefix onto a ConnectProperties subclass. It defaults to a 2000
 * ms connect timeout, 5000 ms read timeout, 50 connections per host, 200 connections in total and
 * no automatic retries.
 */
package com.bravara.cloud.config.properties;

import com.bravara.cloud.kit.http.ConnectProperties;

import lombok.Data;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Description: Ribbon 自动配置
 *
 */
@Data
@ConfigurationProperties(RibbonProperties.APP_PREFIX)
@ConditionalOnClass(name = "org.springframework.cloud.netflix.ribbon.RibbonClients")
public class RibbonProperties extends ConnectProperties {
    /**
     * Binding prefix, so for example ribbon.read-timeout=3000 sets readTimeout to 3000 ms.
     */
    public static final String APP_PREFIX = "ribbon";
    // 超时时间(ms)
    private long connectTimeout = 2000;
    // 响应时间(ms)
    private long readTimeout = 5000;
    // 每个host最大连接数
    private int maxConnectionsPerHost = 50;
    // 总连接数
    private int maxTotalConnections = 200;
    // 最大重试次数
    private int maxAutoRetries = 0;
}
