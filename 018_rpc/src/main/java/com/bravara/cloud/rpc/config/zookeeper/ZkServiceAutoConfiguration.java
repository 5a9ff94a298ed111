/*
 * Adds a ZooKeeper registry bean to the Spring context at startup when the rpc.registry.zookeeper
 * property is present. It then hands the context to the parent configuration with the inherited
 * registryService field already filled.
 */
package com.bravara.cloud.rpc.config.zookeeper;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.rpc.config.ServiceAutoConfiguration;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.registry.zookeeper.ZkServiceRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@Configurable
@ConditionalOnProperty(prefix = "rpc.registry", name = "zookeeper")
public class ZkServiceAutoConfiguration extends ServiceAutoConfiguration implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(ZkServiceAutoConfiguration.class);

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The autowire-capable bean factory is used as a BeanDefinitionRegistry so that a
        // definition can be added after the context exists.
        BeanDefinitionRegistry beanRegistry = CastUtils.cast(applicationContext.getAutowireCapableBeanFactory());
        beanRegistry.registerBeanDefinition("registryService", BeanDefinitionBuilder.genericBeanDefinition(ZkServiceRegistry.class).getRawBeanDefinition());
        // Fetching by type right after registering creates the ZkServiceRegistry instance now; a
        // second RegistryService bean would make this lookup ambiguous.
        registryService = applicationContext.getBean(RegistryService.class);
        log.info("Bean '{}' has been injected", registryService.getClass().getName());
        // Called last so the parent runs with registryService already set.
        super.setApplicationContext(applicationContext);
    }
}
