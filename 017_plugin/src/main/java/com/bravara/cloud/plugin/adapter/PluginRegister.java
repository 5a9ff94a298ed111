/*
 * Spring-managed entry point for the plugin system. After packagesToScan is injected and the
 * application context set, it collects @Plugin classes from each package into the shared set and
 * starts those marked for startup. On shutdown it unregisters every collected class.
 */
package com.bravara.cloud.plugin.adapter;

import com.bravara.cloud.kit.ClassKit;
import com.bravara.cloud.plugin.annotation.Plugin;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class PluginRegister extends AbstractPlugin implements ApplicationContextAware, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(PluginRegister.class);

    private String[] packagesToScan;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        // Each package name is trimmed, and the count logged afterwards covers every collected
        // class, including ones not loaded on startup.
        Stream.of(packagesToScan).forEach(name -> allPlugins.addAll(ClassKit.getClassesByAnnotation(name.trim(), Plugin.class)));
        super.filter();
        log.info("{} plug-ins have been detected", allPlugins.size());
    }

    @Override
    public void destroy() {
        // Classes that were never registered, such as ones not loaded on startup, have no pool
        // entry and simply yield false.
        allPlugins.forEach(this::unregister);
    }

    public void setPackagesToScan(String[] packagesToScan) {
        this.packagesToScan = packagesToScan;
    }
}
