/*
 * Spring configuration that registers one EventManagerContext bean named eventManager, built with
 * its no-argument constructor.
 */
package com.bravara.cloud.core.event.support;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EventAutoConfiguration {

    @Bean
    public EventManagerContext eventManager() {
        return new EventManagerContext();
    }
}
