/*
 * Keeps a static set of discovered plugin classes and turns them into live plugin objects. filter
 * registers each startup plugin in ascending order. register loads one class through PluginLoader,
 * wires its before/after method advice into the PluginMethodAdvice bean and stores it in
 * PluginPool under its @Plugin name, and unregister undoes those steps for the pooled object.
 * Subclasses fill allPlugins and must set applicationContext before filter runs, since loading
 * passes it to PluginLoader.
 */
package com.bravara.cloud.plugin.adapter;

import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.IPluginAfter;
import com.bravara.cloud.plugin.IPluginBefore;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugin.annotation.PluginAfterAdvice;
import com.bravara.cloud.plugin.annotation.PluginBeforeAdvice;
import com.bravara.cloud.plugin.support.PluginLoader;
import com.bravara.cloud.plugin.support.PluginPool;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public abstract class AbstractPlugin {
    private static final Logger log = LoggerFactory.getLogger(AbstractPlugin.class);

    /**
     * Static, so every subclass instance reads and fills the same set; a HashSet keeps a class
     * added twice only once, and its iteration order is unspecified, which is why filter sorts.
     */
    protected static Set<Class<?>> allPlugins = new HashSet<>();
    protected ApplicationContext applicationContext;

    /**
     * 获取所有插件
     *
     * @return 所有插件
     */
    public Set<Class<?>> getAllPlugins() {
        return allPlugins;
    }

    /**
     * 按插件配置插件顺序加载启动
     */
    public void filter() {
        // Sorting comes before the loadOnStartup filter, so startup plugins with order 2 and 1
        // register as 1 then 2; the first registration that throws stops the rest of the stream.
        allPlugins.stream()
                .sorted(Comparator.comparingInt(clazz -> clazz.getAnnotation(Plugin.class).order()))
                .filter(clazz -> clazz.getAnnotation(Plugin.class).loadOnStartup())
                .forEach(this::register);
    }

    /**
     * 注册插件
     *
     * @param className 插件类
     * @return 是否成功
     */
    public boolean register(String className) {
        try {
            // Resolves the name with Class.forName and delegates; a missing class is logged and
            // rethrown as an unchecked exception rather than returning false.
            return register(Class.forName(className));
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(String.format("Class [%s] does not exist", className));
        }
    }

    /**
     * 插件注册
     *
     * @param clazz 插件类
     * @return 是否成功
     */
    public boolean register(Class<?> clazz) {
        // Checks run in order: non-empty name, name not yet in PluginPool, and IPlugin among the
        // directly declared interfaces. Each failure throws, and success returns true, so this
        // method never returns false.
        final Plugin plu = clazz.getAnnotation(Plugin.class);
        if (StringUtils.isEmpty(plu.value()))
            throw new RuntimeException(String.format("Plugin [%s] is unavailable: plugin name cannot be empty", plu.value()));

        if (PluginPool.getPluginBean(plu.value()) != null)
            throw new RuntimeException(String.format("Plugin [%s] already exists. Do not repeat registered", plu.value()));

        // getInterfaces lists only interfaces named on this class itself, so an IPlugin inherited
        // from a superclass fails the check, and the same array decides the before/after roles
        // below.
        Class<?>[] clz = clazz.getInterfaces();
        if (Arrays.stream(clz).noneMatch(Predicate.isEqual(IPlugin.class)))
            throw new RuntimeException(String.format("Plugin [%s] is unavailable: the [%s] interface must be implemented", plu.value(), IPlugin.class.getName()));

        // A null from PluginLoader.load becomes the "unavailable" exception, and in that case
        // nothing is advised or pooled.
        return Optional.ofNullable(PluginLoader.load(applicationContext, clazz)).map(plugin -> {
            log.info("Loaded plugin [{}, {}]", plu.value(), clazz.getName());
            boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
            boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));

            // Advice is attached only when the class directly implements the matching interface
            // and the annotation carries a non-blank expression; the plugin object itself is
            // handed over as the advice.
            Optional.ofNullable(clazz.getAnnotation(PluginBeforeAdvice.class))
                    .filter(beforeAdvice -> isPluginBefore && StringUtils.hasText(beforeAdvice.expression()))
                    .ifPresent(beforeAdvice -> {
                        PluginMethodAdvice pluginAdvice = ApplicationContextHold.getBean(PluginMethodAdvice.class);
                        pluginAdvice.addBeforeAdvices((IPluginBefore) plugin, beforeAdvice.expression());
                    });

            Optional.ofNullable(clazz.getAnnotation(PluginAfterAdvice.class))
                    .filter(afterAdvice -> isPluginAfter && StringUtils.hasText(afterAdvice.expression()))
                    .ifPresent(afterAdvice -> {
                        PluginMethodAdvice pluginAdvice = ApplicationContextHold.getBean(PluginMethodAdvice.class);
                        pluginAdvice.addAfterAdvices((IPluginAfter) plugin, afterAdvice.expression());
                    });

            // Pooling comes last, so if attaching advice throws, the name is never added to
            // PluginPool.
            PluginPool.addPluginBean(plu.value(), plugin);

            return true;
        }).orElseThrow(() -> new RuntimeException(String.format("Plugin [%s, %s] is unavailable", plu.value(), clazz.getName())));
    }

    /**
     * 由类名卸载插件
     *
     * @param className 类名称
     * @return 是否成功
     */
    public boolean unregister(String className) {
        try {
            return unregister(Class.forName(className));
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(String.format("Class [%s] does not exist", className));
        }
    }

    /**
     * 卸载插件
     *
     * @param clazz 插件类
     * @return 是否成功
     */
    public boolean unregister(Class<?> clazz) {
        log.info("Destroy plugin [{}]", clazz.getName());

        // The object passed on is the one registered in PluginPool under the @Plugin name;
        // anything missing or not an IPlugin gives false.
        return Optional.ofNullable(clazz.getAnnotation(Plugin.class))
                .map(plu -> (Object) PluginPool.getPluginBean(plu.value()))
                .filter(obj -> obj instanceof IPlugin).map(IPlugin.class::cast)
                .map(this::unregister)
                .orElse(false);
    }

    /**
     * 卸载插件
     *
     * @param plugin 插件bean
     * @return 是否成功
     */
    private boolean unregister(IPlugin plugin) {
        // Annotations are read from the pooled object's runtime class rather than the class passed
        // in, and the result is false when that class carries no @Plugin.
        Class<?> pluginClass = plugin.getClass();

        return Optional.of(pluginClass).filter(clazz -> clazz.isAnnotationPresent(Plugin.class))
                .map(clazz -> clazz.getAnnotation(Plugin.class))
                .map(plg -> {
                    // destroy runs before advice and pool removal. Removal uses the same
                    // direct-interface and non-blank-expression tests as register, so it only
                    // undoes advice that register attached.
                    plugin.destroy();
                    Class<?>[] clz = pluginClass.getInterfaces();
                    boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
                    boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));
                    PluginMethodAdvice pluginAdvice = ApplicationContextHold.getBean(PluginMethodAdvice.class);

                    Optional.ofNullable(pluginClass.getAnnotation(PluginBeforeAdvice.class))
                            .filter(beforeAdvice -> isPluginBefore && StringUtils.hasText(beforeAdvice.expression()))
                            .ifPresent(beforeAdvice -> pluginAdvice.removeBeforeAdvices((IPluginBefore) plugin));

                    Optional.ofNullable(pluginClass.getAnnotation(PluginAfterAdvice.class))
                            .filter(afterAdvice -> isPluginAfter && StringUtils.hasText(afterAdvice.expression()))
                            .ifPresent(afterAdvice -> pluginAdvice.removeAfterAdvices((IPluginAfter) plugin));

                    // Drops the entry by its @Plugin name from the collection returned by
                    // PluginPool.getAllPlugins.
                    PluginPool.getAllPlugins().remove(plg.value());

                    return true;
                }).orElse(false);
    }
}
