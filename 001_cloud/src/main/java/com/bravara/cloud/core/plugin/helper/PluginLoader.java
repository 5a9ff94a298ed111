/*
 * Creates a plugin as a Spring bean with its dependencies injected, casts it to IPlugin and runs
 * init; a false init or any exception returns null, and exceptions are logged.
 */
package com.bravara.cloud.core.plugin.helper;

import com.bravara.cloud.core.plugin.IPlugin;
import com.bravara.cloud.core.web.helper.ApplicationContextHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义插件方法加载
 *
 */
public class PluginLoader {
    private static final Logger log = LoggerFactory.getLogger(PluginLoader.class);

    public static Object load(String name, Class<?> clazz) {
        try {
            Object object = ApplicationContextHelper.getInstance().getApplicationContext().getAutowireCapableBeanFactory().createBean(clazz);
            // A class that does not implement IPlugin fails at this cast and ends in the catch
            // block.
            IPlugin plugin = (IPlugin) object;
            if (!plugin.init()) return null;
            return plugin;
        } catch (Exception e) {
            log.error("Plug-in Load Failed(" + name + ") : " + clazz.getName(), e);
            return null;
        }
    }
}
