/*
 * Scans a package for classes annotated with Plugin and registers, in ascending order, those
 * marked to load on startup. Registering loads the instance, stores it in PluginPool under its
 * name, and hands its before and after expressions to the PluginMethodAdvice bean taken from the
 * application context. That means init needs the context to be available first. destory rescans
 * and unregisters every scanned class. Unregistering calls the plugin's destroy, removes its
 * advice by class, and removes its pool entry by name.
 */
package com.bravara.cloud.core.plugin.adapter;

import com.bravara.cloud.core.plugin.IPlugin;
import com.bravara.cloud.core.plugin.IPluginAfter;
import com.bravara.cloud.core.plugin.IPluginBefore;
import com.bravara.cloud.core.plugin.annotation.Plugin;
import com.bravara.cloud.core.plugin.annotation.PluginAfterAdvice;
import com.bravara.cloud.core.plugin.annotation.PluginBeforeAdvice;
import com.bravara.cloud.core.plugin.helper.PluginLoader;
import com.bravara.cloud.core.plugin.helper.PluginPool;
import com.bravara.cloud.core.web.helper.ApplicationContextHelper;
import com.bravara.cloud.kit.ClassKit;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * 以注册表的方式处理插件
 */
public class PluginRegisterAdvice {
    private static final Logger log = LoggerFactory.getLogger(PluginRegisterAdvice.class);
    /**
     * Static and replaced by every scan. The getter returns this same set, which stays empty until
     * init or destory has run.
     */
    private static Set<Class<?>> allPluginClasses = Sets.newHashSet();
    @Value("${spring.plugin.package}")
    private String packageName;

    /**
     * 获取所有扫描的插件类
     */
    public static Set<Class<?>> getAllPluginClasses() {
        return allPluginClasses;
    }

    /**
     * 初始化注册插件
     */
    public void init() {
        // Sorting is by the annotation's order, lowest first, so a plugin with order 1 registers
        // before one with order 5. register's result is ignored here, so a plugin that fails to
        // register is only logged.
        Set<Class<?>> classes = getPluginClasses();
        // 对插件进行排序 注册与初始化加载插件
        classes.stream()
                .sorted(Comparator.comparingInt(cls -> cls.getAnnotation(Plugin.class).order()))
                .forEach(cls -> Optional.of(cls.getAnnotation(Plugin.class))
                        .filter(Plugin::loadOnStartup) // 需要在初始化时加载插件
                        .ifPresent(plugin -> this.register(cls)));
    }

    /**
     * 销毁已注册的插件
     */
    public void destory() {
        // This unregisters every scanned class, including ones that were never registered because
        // loadOnStartup was false.
        Set<Class<?>> classes = getPluginClasses();
        classes.forEach(this::unregister);
    }

    /**
     * 扫描插件包中 Plugin 注解类
     */
    private Set<Class<?>> getPluginClasses() {
        if (StringUtils.isEmpty(packageName)) {
            log.debug("Could not determine plug-in package in 'application.yml' with spring.plugin.package, default \"com.bravara.cloud\".");
            // Stripping the suffix from this class's package turns
            // com.bravara.cloud.core.plugin.adapter into com.bravara.cloud. The field keeps that
            // value, so later scans reuse it.
            packageName = this.getClass().getPackage().getName().replace(".core.plugin.adapter", "");
        }
        Set<Class<?>> classes = ClassKit.getClassesByAnnotation(packageName, Plugin.class);
        allPluginClasses = classes;
        return classes;
    }

    /**
     * 注册插件
     */
    public boolean register(Class<?> cls) {
        Plugin plu = cls.getAnnotation(Plugin.class);
        if (StringUtils.isEmpty(plu.value())) {
            log.debug("Plug-in not loaded: the plug-in name cannot be empty.");
            return false;
        }
        // When names are duplicated, the first plugin registered under a name keeps it and every
        // later class using that name is rejected.
        if (PluginPool.getPluginBean(plu.value()) != null) {
            log.debug("[" + plu.value() + "] plugin system already exists. Do not repeat registration.");
            return false;
        }
        // getInterfaces returns only the interfaces this class declares directly. A plugin that
        // gets IPlugin, IPluginBefore or IPluginAfter through a superclass or a sub-interface
        // fails these checks.
        Class[] clz = cls.getInterfaces();
        boolean isPlugin = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPlugin.class));
        boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
        boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));
        if (!isPlugin) {
            log.debug("{} plugin not loaded: the {} interface must be implemented.", plu.value(), IPlugin.class.getName());
            return false;
        }
        // A null result means loading failed: nothing is pooled, no advice is added, and false is
        // returned.
        Object object = PluginLoader.load(plu.value(), cls);
        if (object != null) {
            PluginPool.addPluginBean(plu.value(), (IPlugin) object);

            // 将 before 通知加入织入队列
            PluginBeforeAdvice beforeAdvice = cls.getAnnotation(PluginBeforeAdvice.class);
            // All three conditions must hold for advice to be added. Otherwise the plugin is
            // pooled and counted as registered, but it is never called on advised methods.
            if (beforeAdvice != null && isPluginBefore && StringUtils.hasLength(beforeAdvice.expression())) {
                PluginMethodAdvice pluginAdvice = ApplicationContextHelper.getInstance().getBean(PluginMethodAdvice.class);
                pluginAdvice.addBeforeAdvices((IPluginBefore) object, beforeAdvice.expression());
            }

            // 将 after 通知加入织入队列
            PluginAfterAdvice afterAdvice = cls.getAnnotation(PluginAfterAdvice.class);
            if (afterAdvice != null && isPluginAfter && StringUtils.hasLength(afterAdvice.expression())) {
                PluginMethodAdvice pluginAdvice = ApplicationContextHelper.getInstance().getBean(PluginMethodAdvice.class);
                pluginAdvice.addAfterAdvices((IPluginAfter) object, afterAdvice.expression());
            }
            log.debug("Plug-in [name: {}, class: {}] Initialized.", plu.value(), cls.getName());
            return true;
        }
        log.debug("{} plugin is not loaded: the initialization method returns false..", plu.value());
        return false;
    }

    /**
     * 解注册插件
     */
    public boolean unregister(Class<?> cls) {
        try {
            // Uses the pooled instance when present, otherwise needs an accessible no-arg
            // constructor. Any failure, including one thrown by destroy, is logged and returns false.
            Plugin plu = cls.getAnnotation(Plugin.class);
            // A missing annotation, or a pool entry under the same name that belongs to a
            // different class, leads to a new instance being created instead of using the pooled
            // one.
            Object pooled = plu != null ? PluginPool.getPluginBean(plu.value()) : null;
            this.unregister((IPlugin) (cls.isInstance(pooled) ? pooled : cls.newInstance()));
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 解注册插件
     */
    public boolean unregister(IPlugin plugin) {
        // The annotation is read from the runtime class, so a proxy or subclass without it makes
        // this return false before destroy is called.
        Plugin plu = plugin.getClass().getAnnotation(Plugin.class);
        if (plu == null) {
            log.error("Plug-in unable to get annotation with Plugin class: {}", plugin.getClass().getName());
            return false;
        }
        // When called from unregister(Class) for an unpooled class, this is a fresh instance. Advice
        // and pool removal still work because they match by class and by name.
        plugin.destroy();

        Class[] clz = plugin.getClass().getInterfaces();
        boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
        boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));

        // 清除 before & after 通知队列里所有该插件的执行标志对象
        PluginMethodAdvice pluginAdvice = ApplicationContextHelper.getInstance().getBean(PluginMethodAdvice.class);
        PluginBeforeAdvice beforeAdvice = plugin.getClass().getAnnotation(PluginBeforeAdvice.class);
        if (beforeAdvice != null && isPluginBefore && StringUtils.hasLength(beforeAdvice.expression())) {
            pluginAdvice.removeBeforeAdvices((IPluginBefore) plugin);
        }
        PluginAfterAdvice afterAdvice = plugin.getClass().getAnnotation(PluginAfterAdvice.class);
        if (afterAdvice != null && isPluginAfter && StringUtils.hasLength(afterAdvice.expression())) {
            pluginAdvice.removeAfterAdvices((IPluginAfter) plugin);
        }
        // The entry is removed by name from the collection returned by getAllPlugins. This happens
        // after destroy, so a plugin whose destroy throws keeps its pool entry.
        PluginPool.getAllPlugins().remove(plu.value());
        return true;
    }
}
