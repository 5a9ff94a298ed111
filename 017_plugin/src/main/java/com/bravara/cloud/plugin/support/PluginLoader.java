/*
 * Creates plugins through Spring's autowiring factory and keeps each only when its init() reports
 * success.
 */
package com.bravara.cloud.plugin.support;

import com.bravara.cloud.plugin.IPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PluginLoader {
    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);

    public static Object createBean(ApplicationContext applicationContext, Class<?> clazz) {
        // Gives a new, fully injected instance on each call.
        return applicationContext.getAutowireCapableBeanFactory().createBean(clazz);
    }

    /**
     * 加载插件
     */
    public static IPlugin load(ApplicationContext applicationContext, Class<?> clazz) {
        IPlugin plugin = (IPlugin) createBean(applicationContext, clazz);
        // Callers get null when init() returns false; a class not implementing IPlugin fails the
        // cast.
        return plugin.init() ? plugin : null;
    }
}
