/*
 * Registers a PluginMethodAdvice bean and an advisor applying it to matching web and service
 * methods, only when a bean annotated with ApplicationPluginScan exists.
 */
package com.bravara.cloud.plugin.support;

import com.bravara.cloud.plugin.adapter.PluginMethodAdvice;
import com.bravara.cloud.plugin.annotation.ApplicationPluginScan;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Advisor;
import org.springframework.aop.support.RegexpMethodPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnBean(annotation = ApplicationPluginScan.class)
@Configuration
public class PluginAutoConfiguration {
    /**
     * Each entry is a Java regular expression matched against a class-qualified method name, so
     * "." matches any character.
     */
    private static final String[] DEFAULT_PATTERNS = new String[]{
            "com.bravara.cloud..*.web..*.*(..)",
            "com.bravara.cloud..*.service..*.*(..)"};

    @Bean
    public Advice pluginAdvice() {
        return new PluginMethodAdvice();
    }

    @Bean
    public Advisor pluginAdvisor() {
        // In a @Configuration class this call returns the container's pluginAdvice singleton
        // rather than a new advice.
        return new RegexpMethodPointcutAdvisor(DEFAULT_PATTERNS, pluginAdvice());
    }
}
