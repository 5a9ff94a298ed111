/*
 * Runs when a class carrying @ApplicationPluginScan is imported, turning the annotation's package
 * attributes into a PluginRegister bean definition named pluginRegister. The value and
 * basePackages arrays are merged, blank entries are dropped and duplicates collapse in the set,
 * with the annotated class's own package as the default. The resulting array becomes
 * PluginRegister's packagesToScan, which it scans in afterPropertiesSet.
 */
package com.bravara.cloud.plugin.adapter;

import com.bravara.cloud.plugin.annotation.ApplicationPluginScan;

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

public class PluginScanRegister implements ImportBeanDefinitionRegistrar {
    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // When the importing class has no such annotation attributes, no bean is registered.
        Optional.ofNullable(metadata.getAnnotationAttributes(ApplicationPluginScan.class.getName(), false))
                .ifPresent(componentScan -> {
                    Set<String> basePackages = new HashSet<>();
                    // Example: value {"a.b"} and basePackages {"a.b", " "} leave only a.b, since
                    // the blank entry fails hasText and the duplicate collapses; the HashSet gives
                    // no fixed order.
                    Stream.of(componentScan.get("value")).map(object -> (String[]) object)
                            .forEach(arr -> Stream.of(arr).filter(StringUtils::hasText).forEach(basePackages::add));

                    Stream.of(componentScan.get("basePackages")).map(object -> (String[]) object)
                            .forEach(arr -> Stream.of(arr).filter(StringUtils::hasText).forEach(basePackages::add));

                    // Fall back to the package of the annotated class
                    if (basePackages.isEmpty()) {
                        basePackages.add(ClassUtils.getPackageName(metadata.getClassName()));
                    }

                    BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(PluginRegister.class);
                    // Passed as a bean property, so Spring calls setPackagesToScan before
                    // afterPropertiesSet reads the array.
                    builder.addPropertyValue("packagesToScan", basePackages.toArray(new String[0]));
                    BeanDefinitionHolder holder = new BeanDefinitionHolder(builder.getBeanDefinition(), "pluginRegister");
                    BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);
                });
    }
}
