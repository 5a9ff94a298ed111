/*
 * Registers an AvailabilityFilteringRule as the Ribbon IRule bean; the class also carries
 * ExcludeComponentScan alongside its Configuration annotation.
 */
package com.bravara.cloud.gateway.config;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.netflix.loadbalancer.AvailabilityFilteringRule;
import com.netflix.loadbalancer.IRule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ExcludeComponentScan
public class RibbonConfiguration {
    @Bean
    public IRule ribbonRule() {
        return new AvailabilityFilteringRule();
    }
}
