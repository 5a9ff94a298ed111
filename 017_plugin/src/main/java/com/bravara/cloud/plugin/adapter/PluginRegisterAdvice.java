/*
 * Older variant of PluginRegister that reads a comma-separated package list from the
 * spring.plugin.package property. init and destroy are not tied to any lifecycle interface here,
 * so they run only when called explicitly.
 */
package com.bravara.cloud.plugin.adapter;

import com.bravara.cloud.kit.ClassKit;
import com.bravara.cloud.plugin.annotation.Plugin;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;

@Deprecated
public class PluginRegisterAdvice extends AbstractPlugin {
    private static final Logger log = LoggerFactory.getLogger(PluginRegisterAdvice.class);

    @Value("${spring.plugin.package}")
    private String packageName;

    /**
     * 获取所有插件
     *
     * @throws BeansException 异常
     */
    public void init() throws BeansException {
        // Splitting on commas and then trimming lets "a.b, c.d" scan both a.b and c.d.
        Stream.of(packageName.split(",")).forEach(name -> allPlugins.addAll(ClassKit.getClassesByAnnotation(name.trim(), Plugin.class)));
        super.filter();
        log.info("{} plug-ins have been detected", allPlugins.size());
    }

    /**
     * 卸载所有插件
     */
    public void destroy() {
        allPlugins.forEach(this::unregister);
    }
}
