/*
 * Supplies the span and log index names as string beans, each a fixed prefix followed by the
 * current UTC day in yyyy-MM-dd form.
 */
package com.bravara.cloud.monitor.config;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IndexNameProperties {
    public static final String SPAN_INDEX = "im:span:";
    public static final String LOG_INDEX = "system:log:";

    /**
     * The name is computed once when the bean is created, so its day part stays fixed until the
     * context builds the bean again.
     */
    @Bean
    public String spanIndexName() {
        return SPAN_INDEX + new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd");
    }

    @Bean
    public String logIndexName() {
        return LOG_INDEX + new DateTime(DateTimeZone.UTC).toString("yyyy-MM-dd");
    }
}
