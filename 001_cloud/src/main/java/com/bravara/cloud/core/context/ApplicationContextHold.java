package com.bravara.cloud.core.context;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 描述: 依赖注入上下文 <br>
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ApplicationContextHold implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(ApplicationContextHold.class);
    private static volatile ApplicationContextHold instance = null;
    private ApplicationContext ctx;

    /**
     * Before Spring calls setApplicationContext, this returns a bare instance with no context.
     * Calls on it that need ctx will fail.
     */
    public static ApplicationContextHold getInstance() {
        if (Objects.isNull(instance)) {
            synchronized (ApplicationContextHold.class) {
                if (Objects.isNull(instance)) {
                    instance = new ApplicationContextHold();
                }
            }
        }
        return instance;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        log.info("Configuring application context");
        this.ctx = applicationContext;
        // The Spring-managed bean replaces any earlier bare instance. References already taken to
        // that earlier instance still hold a null context.
        instance = this;
    }

    /**
     * 获取上下文
     *
     * @return the application context
     */
    public ApplicationContext getApplicationContext() {
        checkApplicationContext();
        return ctx;
    }

    /**
     * 根据bean名称获取对象
     *
     * @param beanName the bean name
     * @param <T>      the type parameter
     * @return the bean
     */
    @SuppressWarnings("unchecked")
    public <T> T getBean(String beanName) {
        // Unlike getApplicationContext, this reads ctx without the initialisation check, so before
        // setup or after clearApplicationContext it fails with NullPointerException. The same
        // applies to the other lookup methods below.
        return (T) ctx.getBean(beanName);
    }

    /**
     * 根据类型获取对象
     *
     * @param clazz the clazz
     * @param <T>   the type parameter
     * @return the bean
     */
    public <T> T getBean(Class<T> clazz) {
        return ctx.getBean(clazz);
    }

    /**
     * 根据类型获取对象, 返回包含所有实例的map
     *
     * @param clazz the clazz
     * @param <T>   the type parameter
     * @return the beans of type
     */
    public <T> Map<String, T> getBeansOfType(Class<T> clazz) {
        return ctx.getBeansOfType(clazz);
    }

    /**
     * 获取所有有注解的类
     *
     * @param annotationType the annotation type
     * @return the bean names for annotation
     */
    public String[] getBeanNamesForAnnotation(Class<? extends Annotation> annotationType) {
        return ctx.getBeanNamesForAnnotation(annotationType);
    }

    /**
     * Gets beans with annotation.
     * 获取所有有注解的类
     *
     * @param annotationType the annotation type
     * @return the beans with annotation
     */
    public Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        return ctx.getBeansWithAnnotation(annotationType);
    }

    /**
     * 根据类型创建bean
     *
     * @param clazz the clazz
     * @param <T>   the type parameter
     * @return the t
     */
    public <T> T createBean(Class<T> clazz) {
        return getApplicationContext().getAutowireCapableBeanFactory().createBean(clazz);
    }

    /**
     * 根据bean名称注册bean
     *
     * @param beanName       the bean name
     * @param beanDefinition the bean definition
     */
    public void registerBean(String beanName, BeanDefinition beanDefinition) {
        // Requires the bean factory to implement BeanDefinitionRegistry, as Spring's
        // DefaultListableBeanFactory does. Any other factory gives a ClassCastException.
        BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) getApplicationContext().getAutowireCapableBeanFactory();
        beanDefinitionRegistry.registerBeanDefinition(beanName, beanDefinition);
    }

    /**
     * 根据bean名称移除bean
     *
     * @param beanName the bean name
     */
    public void removeBean(String beanName) {
        BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) getApplicationContext().getAutowireCapableBeanFactory();
        // Spring throws NoSuchBeanDefinitionException when no definition has this name.
        beanDefinitionRegistry.removeBeanDefinition(beanName);
    }

    /**
     * 清空上下文
     */
    public void clearApplicationContext() {
        // Only the context is dropped and the instance stays registered. After this, the checked
        // methods throw RuntimeException and the unchecked ones throw NullPointerException.
        this.ctx = null;
    }

    /**
     * 检查上下文对象是否初始化
     */
    private void checkApplicationContext() {
        if (Objects.isNull(ctx)) {
            throw new RuntimeException("Could not autowire applicationContext, " +
                    "please create bean with [com.bravara.cloud.core.contextApplicationContext]");
        }
    }
}
