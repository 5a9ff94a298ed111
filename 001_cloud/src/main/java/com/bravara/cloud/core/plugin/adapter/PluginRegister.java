/*
 * Spring calls this registrar when a configuration class imports it. It reads
 * ApplicationPluginScan's value and basePackages and merges their non-blank entries, without
 * duplicates. It falls back to the annotated class's own package, then registers an
 * ApplicationPlugin bean definition named applicationPlugin with that package list. The scan
 * itself happens later, in ApplicationPlugin.afterPropertiesSet.
 */
package com.bravara.cloud.core.plugin.adapter;

import com.bravara.cloud.core.plugin.annotation.ApplicationPluginScan;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 类说明：插件加载初始化
 */
public class PluginRegister implements ImportBeanDefinitionRegistrar {
    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // Without ApplicationPluginScan on the importing class, the attributes are null and no
        // bean is registered.
        Optional.ofNullable(metadata
                .getAnnotationAttributes(ApplicationPluginScan.class.getName(), false))
                .ifPresent(componentScan -> {
                    Set<String> basePackages = new HashSet<>();
                    // Blank entries are dropped but not trimmed here; ApplicationPlugin trims
                    // them. The HashSet removes a package listed in both value and basePackages,
                    // and it keeps no particular order.
                    Stream.of((String[]) componentScan.get("value")).forEach(arr -> Stream.of(arr)
                            .filter(StringUtils::hasText)
                            .forEach(basePackages::add));
                    Stream.of((String[]) componentScan.get("basePackages")).forEach(arr -> Stream.of(arr)
                            .filter(StringUtils::hasText)
                            .forEach(basePackages::add));
                    if (basePackages.isEmpty()) {
                        // For an importing class com.example.App with no packages given, the scan
                        // covers com.example.
                        basePackages.add(ClassUtils.getPackageName(metadata.getClassName()));
                    }
                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(ApplicationPlugin.class);
                    // Passed through ApplicationPlugin.setPackagesToScan when the bean is created.
                    builder.addPropertyValue("packagesToScan", basePackages.toArray(new String[0]));
                    BeanDefinitionHolder holder = new BeanDefinitionHolder(
                            builder.getBeanDefinition(), "applicationPlugin");
                    BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
                });
    }
}
