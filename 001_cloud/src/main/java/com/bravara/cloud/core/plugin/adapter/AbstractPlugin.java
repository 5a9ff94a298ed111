/*
 * Loads classes annotated with Plugin into the running program, removes them again, and keeps
 * their before/after method advice in step with them. register(Class) checks the Plugin name,
 * checks the directly declared interfaces, and then creates the object through PluginLoader. It
 * attaches advice to PluginMethodAdvice and finally stores the object in PluginPool under the
 * Plugin name. unregister reverses these steps. The static allPlugins set holds the detected
 * classes, and filter() registers them in order. applicationContext must be set before register or
 * unregister is called, because both pass it to PluginLoader.
 */
package com.bravara.cloud.core.plugin.adapter;

import com.bravara.cloud.core.context.ApplicationContextHold;
import com.bravara.cloud.core.plugin.IPlugin;
import com.bravara.cloud.core.plugin.IPluginAfter;
import com.bravara.cloud.core.plugin.IPluginBefore;
import com.bravara.cloud.core.plugin.annotation.Plugin;
import com.bravara.cloud.core.plugin.annotation.PluginAfterAdvice;
import com.bravara.cloud.core.plugin.annotation.PluginBeforeAdvice;
import com.bravara.cloud.core.plugin.support.PluginLoader;
import com.bravara.cloud.core.plugin.support.PluginPool;
import com.bravara.cloud.exception.NotExistException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 类说明：插件
 */
public abstract class AbstractPlugin {
    private static final Logger log = LoggerFactory.getLogger(AbstractPlugin.class);
    /**
     * Static, so every instance shares it. ApplicationPlugin fills it from the package scan; it
     * holds every detected class, including ones that filter() does not register.
     */
    protected static Set<Class<?>> allPlugins = new HashSet<>();
    /**
     * Set by the subclass through Spring's ApplicationContextAware callback. It is only passed on
     * to PluginLoader.
     */
    protected ApplicationContext applicationContext;

    /**
     * <p>Title: getAllPlugins</p>
     * <p>Description: 获取所有自定义插件</p>
     *
     * @return Set
     */
    public Set<Class<?>> getAllPlugins() {
        return allPlugins;
    }

    /**
     * <p>Title: filter</p>
     * <p>Description: 遍历发现的自定义插件，插件加载到spring容器中</p>
     */
    public void filter() {
        // Assumes every class in the set carries Plugin, because the comparator and the filter
        // both read the annotation. Classes are registered in ascending order(), so with orders 5,
        // 1 and 3 the order-1 class goes first. Classes with loadOnStartup false are skipped.
        allPlugins.stream()
                .sorted(Comparator.comparingInt(clazz -> clazz.getAnnotation(Plugin.class).order()))
                .filter(clazz -> clazz.getAnnotation(Plugin.class).loadOnStartup())
                .forEach(this::register);
    }

    /**
     * <p>Title: register</p>
     * <p>Description: 注册插件到spring容器中</p>
     *
     * @param className 全类名
     * @return 是否注册成功
     */
    public boolean register(String className) {
        try {
            // A missing class is logged and turned into NotExistException, so callers never see
            // the checked ClassNotFoundException.
            return register(Class.forName(className));
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new NotExistException(String.format("Class [%s] does not exist", className));
        }
    }

    /**
     * <p>Title: register</p>
     * <p>Description: 注册插件到spring容器中</p>
     *
     * @param clazz 类对象
     * @return 是否注册成功
     */
    public boolean register(Class<?> clazz) {
        // The class must carry Plugin; without it plu is null and the next line throws
        // NullPointerException.
        Plugin plu = clazz.getAnnotation(Plugin.class);
        // An empty name is rejected because the name is the key in PluginPool. A name already in
        // the pool is rejected, so the first registration wins.
        if (StringUtils.isEmpty(plu.value())) {
            throw new RuntimeException(
                    String.format("Plugin [%s] is unavailable: plugin name cannot be empty", plu.value()));
        } else if (Objects.nonNull(PluginPool.getPluginBean(plu.value()))) {
            throw new RuntimeException(
                    String.format("Plugin [%s] already exists. Do not repeat registered", plu.value()));
        }

        // getInterfaces returns only the interfaces this class declares itself. IPlugin inherited
        // from a superclass or through another interface fails this check, and the same holds for
        // the IPluginBefore/IPluginAfter flags below.
        Class[] clz = clazz.getInterfaces();
        if (Arrays.stream(clz).noneMatch(Predicate.isEqual(IPlugin.class))) {
            throw new RuntimeException(String.format(
                    "Plugin [%s] is unavailable: the [%s] interface must be implemented",
                    plu.value(),
                    IPlugin.class.getName()));
        }

        // A null from PluginLoader.load ends in the RuntimeException at the bottom. This method
        // therefore returns true or throws; it never returns false.
        return Optional
                .ofNullable(PluginLoader.load(applicationContext, clazz))
                .map(plugin -> {
                    log.info("Loaded plugin [{}, {}]", plu.value(), clazz.getName());
                    // Advice is attached only when the class both declares the matching interface
                    // and has the matching advice annotation with a non-blank expression. For
                    // example, @PluginBeforeAdvice(expression = " ") on an IPluginBefore class
                    // adds nothing.
                    boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
                    boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));

                    // 使用before在方法执行前插入调用插件对象方法
                    Optional.ofNullable(clazz.getAnnotation(PluginBeforeAdvice.class))
                            .filter(beforeAdvice -> isPluginBefore && StringUtils.hasText(beforeAdvice.expression()))
                            .ifPresent(beforeAdvice -> {
                                // PluginMethodAdvice is looked up only when advice is actually
                                // added, so plugins without advice work without that bean.
                                PluginMethodAdvice pluginAdvice =
                                        ApplicationContextHold.getInstance().getBean(PluginMethodAdvice.class);
                                pluginAdvice.addBeforeAdvices((IPluginBefore) plugin, beforeAdvice.expression());
                            });
                    // 使用after在方法执行后插入调用插件对象方法
                    Optional.ofNullable(clazz.getAnnotation(PluginAfterAdvice.class))
                            .filter(afterAdvice -> isPluginAfter && StringUtils.hasText(afterAdvice.expression()))
                            .ifPresent(afterAdvice -> {
                                PluginMethodAdvice pluginAdvice =
                                        ApplicationContextHold.getInstance().getBean(PluginMethodAdvice.class);
                                pluginAdvice.addAfterAdvices((IPluginAfter) plugin, afterAdvice.expression());
                            });

                    //注册到当前程序
                    PluginPool.addPluginBean(plu.value(), plugin);
                    // The plugin enters PluginPool only after its advice is attached. If an advice
                    // step throws, the pool stays unchanged.
                    return true;
                })
                .orElseThrow(() -> new RuntimeException(String.format("Plugin [%s, %s] is unavailable",
                        plu.value(),
                        clazz.getName())));
    }

    /**
     * <p>Title: unregister</p>
     * <p>Description: 从spring容器中注销插件</p>
     *
     * @param className 全类名
     * @return 是否注销成功
     */
    public boolean unregister(String className) {
        try {
            // Same ClassNotFoundException handling as in register(String).
            return unregister(Class.forName(className));
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new NotExistException(String.format("Class [%s] does not exist", className));
        }
    }

    /**
     * <p>Title: unregister</p>
     * <p>Description: 从spring容器中注销插件</p>
     *
     * @param clazz 类对象
     * @return 是否注销成功
     */
    public boolean unregister(Class<?> clazz) {
        // Optional.of throws if createBean returns null. An object that is not an IPlugin makes
        // the method return false without touching the pool or the advice.
        log.info("Destroy plugin [{}]", clazz.getName());
        return Optional
                .of(PluginLoader.createBean(applicationContext, clazz))
                .filter(obj -> obj instanceof IPlugin)
                .map(obj -> (IPlugin) obj)
                .map(this::unregister)
                .orElse(false);
    }

    /**
     * Returns false without calling destroy when the class lacks Plugin. Otherwise it destroys the
     * object, removes its advice, removes the pool entry by Plugin name, and returns true.
     */
    private boolean unregister(IPlugin plugin) {
        Class<?> pluginClass = plugin.getClass();
        return pluginClass.isAnnotationPresent(Plugin.class) ?
                Optional.of(pluginClass)
                        .map(clazz -> clazz.getAnnotation(Plugin.class))
                        .map(pluginAnnotation -> {
                            plugin.destroy();
                            Class[] clz = pluginClass.getInterfaces();
                            boolean isPluginBefore = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginBefore.class));
                            boolean isPluginAfter = Arrays.stream(clz).anyMatch(Predicate.isEqual(IPluginAfter.class));

                            // Unlike register, this lookup is unconditional, so unregistering any
                            // annotated plugin needs a PluginMethodAdvice bean.
                            PluginMethodAdvice pluginAdvice = ApplicationContextHold.getInstance().getBean(PluginMethodAdvice.class);
                            // 移除before插件
                            Optional.ofNullable(pluginClass.getAnnotation(PluginBeforeAdvice.class))
                                    .filter(beforeAdvice -> isPluginBefore && StringUtils.hasText(beforeAdvice.expression()))
                                    .ifPresent(beforeAdvice -> pluginAdvice.removeBeforeAdvices((IPluginBefore) plugin));
                            // 移除after插件
                            Optional.ofNullable(pluginClass.getAnnotation(PluginAfterAdvice.class))
                                    .filter(afterAdvice -> isPluginAfter && StringUtils.hasText(afterAdvice.expression()))
                                    .ifPresent(afterAdvice -> pluginAdvice.removeAfterAdvices((IPluginAfter) plugin));
                            //从内存中注销
                            PluginPool.getAllPlugins().remove(pluginAnnotation.value());
                            return true;
                        }).orElse(false) : false;
    }
}
