package com.bravara.cloud.plugin.annotation;

import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.plugin.adapter.PluginScanRegister;
import com.bravara.cloud.plugin.support.PluginAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Imports the auto-configuration together with the registrar that creates the pluginRegister bean,
 * and the context holder that the registrar's plugin loading reads.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({ApplicationContextHold.class, PluginAutoConfiguration.class, PluginScanRegister.class})
public @interface ApplicationPluginScan {
    // Merged with basePackages; when both are empty, the package of the annotated class is
    // scanned.
    String[] value() default {};

    String[] basePackages() default {};
}
