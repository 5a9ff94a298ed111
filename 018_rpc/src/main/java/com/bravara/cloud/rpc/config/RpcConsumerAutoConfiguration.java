/*
 * Injects RPC proxies into beans. As a BeanPostProcessor, it checks each bean's declared fields
 * before initialization. Each field annotated with RpcReference receives a bean taken from the
 * context by the reference's name. If no bean has that name yet, a ConsumerProxy bean definition
 * is first registered under it. The class also offers a ZooKeeper DiscoveryClient when
 * rpc.zookeeper is set, and destroys it on shutdown. It applies only when RpcReference is on the
 * classpath and a bean annotated with EnableRpcAutoConfiguration exists.
 */
package com.bravara.cloud.rpc.config;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.registry.zookeeper.ZkDiscoveryClient;

import java.lang.reflect.Field;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * Description: 客户端配置类 <br>
 */
@Configurable
@ConditionalOnClass(RpcReference.class)
@ConditionalOnBean(annotation = EnableRpcAutoConfiguration.class)
public class RpcConsumerAutoConfiguration extends RpcAutoConfiguration implements ApplicationContextAware, BeanPostProcessor, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(RpcConsumerAutoConfiguration.class);

    /**
     * Set by Spring through setApplicationContext. It is used to look up and register the proxy
     * beans.
     */
    private ApplicationContext context;
    /**
     * Assigned only when zkDiscoveryClient runs, so destroy does nothing when that bean was not
     * created.
     */
    private DiscoveryClient client = null;

    @Resource
    private IdGenerator idGenerator;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Inject remote service proxies into fields annotated with RpcReference, which must be interfaces
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Annotations are read from the target class when the bean is an AOP proxy, so the fields
        // declared on the real class are found.
        Class<?> clazz = AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass();

        // Traverse fields annotated with RpcReference
        Stream.of(clazz.getDeclaredFields()).filter(field -> field.isAnnotationPresent(RpcReference.class))
                .forEach(field -> {
                    if (!field.getType().isInterface()) {
                        // JDK proxies can only implement interfaces, so a field of a class type
                        // stops bean creation here. This happens outside the try, so it is not
                        // wrapped.
                        throw new BeanCreationException(
                                "RpcReference field must be declared as an interface {}".concat(bean.getClass().getName()));
                    }

                    RpcReference reference = field.getAnnotation(RpcReference.class);
                    // Example: a field userService with an empty value gets the bean name
                    // "userService". A value of "remoteUser" gets "remoteUser" instead, so several
                    // fields can share one name.
                    String name = StringUtils.hasText(reference.value()) ? reference.value() : field.getName();
                    try {
                        handleServiceInjected(bean, field, name);
                    } catch (Exception e) {
                        // Registration, lookup or reflection failures are wrapped with the field
                        // and class names. These include a bean whose type does not fit the field.
                        throw new BeanInitializationException(
                                "Failed to init remote service reference at filed ".concat(field.getName()).concat(" in class ")
                                        .concat(bean.getClass().getName()), e);
                    }
                });
        return bean;
    }

    /**
     * Exposed as "discoveryClient", the same name the Consul consumer configuration uses. It is
     * created only when the rpc.zookeeper property is present and not false, and kept in client so
     * destroy can close it.
     */
    @Bean(value = "discoveryClient")
    @ConditionalOnProperty("rpc.zookeeper")
    public DiscoveryClient zkDiscoveryClient() {
        log.info("Zookeeper discovery client has been injected");
        client = new ZkDiscoveryClient(rpcProperties);
        return client;
    }

    /**
     * Inject service proxy bean
     */
    private void handleServiceInjected(Object bean, Field field, String beanName) throws IllegalAccessException {
        // The definition is registered only once per name. Later fields with the same name reuse
        // it. A bean that already exists under that name is injected without any check.
        if (!context.containsBean(beanName)) {
            log.info("Initializing remote service reference of {}", field.getType().getName());
            // The cast requires the context's bean factory to support registering definitions.
            BeanDefinitionRegistry beanFactory = (BeanDefinitionRegistry) context.getAutowireCapableBeanFactory();
            // The two constructor arguments match ConsumerProxy(Class, IdGenerator). Because
            // ConsumerProxy is a FactoryBean, getBean returns the proxy from getObject, not the
            // factory.
            beanFactory.registerBeanDefinition(
                    beanName, BeanDefinitionBuilder.genericBeanDefinition(ConsumerProxy.class)
                            .addConstructorArgValue(field.getType())
                            .addConstructorArgValue(idGenerator)
                            .getRawBeanDefinition()
            );
        }

        // Lets private fields be written.
        field.setAccessible(true);
        field.set(bean, context.getBean(beanName));
    }

    @Override
    public void destroy() {
        if (client != null) client.destroy();
    }
}
