package com.bravara.cloud.plugin.support;

import com.bravara.cloud.plugin.IPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 插件池: 已注册的插件实例, 以 @Plugin 名称为键, 按注册顺序
 */
public class PluginPool {
    private static final Map<String, IPlugin> PLUGINS = new LinkedHashMap<>();

    /**
     * The live map: removing a name here unregisters it from the pool.
     */
    public static Map<String, IPlugin> getAllPlugins() {
        return PLUGINS;
    }

    /**
     * null when no plugin is registered under the name
     */
    public static IPlugin getPluginBean(String name) {
        return PLUGINS.get(name);
    }

    public static void addPluginBean(String name, IPlugin plugin) {
        PLUGINS.put(name, plugin);
    }
}
