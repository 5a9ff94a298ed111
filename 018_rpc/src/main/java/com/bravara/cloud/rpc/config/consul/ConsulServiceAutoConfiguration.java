/*
 * Server-side Consul setup. It is active only when both rpc.registry.consul and
 * rpc.registry.enable are "true", Consul is enabled and TtlScheduler is on the classpath. During
 * setApplicationContext it registers a ConsulRegistryService definition, fetches that bean into
 * registryService, and then lets the parent register the RpcService beans. It also exposes a
 * ConsulServiceRegistry bean that is a ConsulServiceRegistration, so Consul registration of the
 * application carries the RPC services with it.
 */
package com.bravara.cloud.rpc.config.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.bravara.cloud.rpc.config.ServiceAutoConfiguration;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.registry.consul.ConsulRegistryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Description: 服务端配置类 <br>
 */
@Configuration
@ConditionalOnClass(TtlScheduler.class)
@ConditionalOnConsulEnabled
@ConditionalOnProperty(prefix = "rpc.registry", name = {"consul", "enable"}, havingValue = "true")
public class ConsulServiceAutoConfiguration extends ServiceAutoConfiguration implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(ConsulServiceAutoConfiguration.class);

    // Optional: it stays null when no TtlScheduler bean exists and is passed on as it is.
    private TtlScheduler ttlScheduler;

    @Autowired(required = false)
    public void setTtlScheduler(TtlScheduler ttlScheduler) {
        this.ttlScheduler = ttlScheduler;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // This must happen before the super call. The parent's registration loop needs
        // registryService to be non-null.
        BeanDefinitionRegistry beanFactory = (BeanDefinitionRegistry) applicationContext.getAutowireCapableBeanFactory();
        beanFactory.registerBeanDefinition(
                REGISTRY_SERVICE, BeanDefinitionBuilder.genericBeanDefinition(ConsulRegistryService.class).getRawBeanDefinition()
        );
        // The lookup is by type, so it needs exactly one RegistryService bean in the context.
        registryService = applicationContext.getBean(RegistryService.class);
        log.info("Bean '{}' has been injected", registryService.getClass().getName());
        super.setApplicationContext(applicationContext);
    }

    @Bean
    public ConsulServiceRegistry consulServiceRegistry(ConsulClient consulClient,
                                                       ConsulDiscoveryProperties properties, HeartbeatProperties heartbeatProperties) {
        // Relies on setApplicationContext having already filled registryService. Spring finishes
        // this configuration bean's callbacks before calling its factory methods.
        return new ConsulServiceRegistration(consulClient, properties, ttlScheduler, heartbeatProperties, rpcProperties, registryService);
    }
}
