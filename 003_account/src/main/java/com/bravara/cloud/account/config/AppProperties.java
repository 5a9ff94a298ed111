package com.bravara.cloud.account.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from the "app" prefix, as app.gateway and app.devops.
 */
@Data
@Configuration
@ConfigurationProperties("app")
public class AppProperties {
    private String gateway;
    private String devops;
}
