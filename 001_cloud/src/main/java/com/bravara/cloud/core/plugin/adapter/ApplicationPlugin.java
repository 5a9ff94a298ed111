/*
 * Spring bean that, once its properties are set, scans each configured package for Plugin classes,
 * adds them to the shared allPlugins set, and registers the loadOnStartup ones. When the context
 * shuts down, it unregisters every detected class.
 */
package com.bravara.cloud.core.plugin.adapter;

import com.bravara.cloud.core.plugin.annotation.Plugin;
import com.bravara.cloud.kit.ClassKit;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 类说明：插件加载适配器，启动时自动扫描
 */
public class ApplicationPlugin extends AbstractPlugin implements ApplicationContextAware, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(ApplicationPlugin.class);
    private String[] packagesToScan;

    /**
     * Spring calls this before afterPropertiesSet, so the context is in place before filter()
     * runs.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        // packagesToScan must be set before this runs. Each name is trimmed, so " com.a " scans
        // com.a.
        Stream.of(packagesToScan).forEach(name -> allPlugins.addAll(
                ClassKit.getClassesByAnnotation(name.trim(), Plugin.class)
        ));
        super.filter();
        // Counts detected classes, including ones skipped because loadOnStartup is false.
        log.info("{} plug-ins have been detected", allPlugins.size());
    }

    @Override
    public void destroy() {
        // Also calls unregister for classes that filter() never registered.
        allPlugins.forEach(this::unregister);
    }

    public void setPackagesToScan(String[] packagesToScan) {
        this.packagesToScan = packagesToScan;
    }
}
