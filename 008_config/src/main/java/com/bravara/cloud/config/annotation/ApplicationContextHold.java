/*
 * Keeps the Spring ApplicationContext in a static field once Spring hands it over through
 * setApplicationContext, so code that is not itself a bean can look up, create, register and
 * remove beans through static calls. The lookup and create methods wrap the context's own calls
 * and turn any exception into a logged error and a null result. registerBean and removeBean let
 * exceptions propagate. Every static method needs setApplicationContext to have run first, and
 * only getApplicationContext checks this explicitly.
 */
package com.bravara.cloud.config.annotation;

import com.bravara.cloud.kit.CastUtils;

import java.lang.annotation.Annotation;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationContextException;
import org.springframework.core.PriorityOrdered;
import org.springframework.lang.NonNull;

/**
 * 静态获取上下文
 */
public class ApplicationContextHold implements ApplicationContextAware, PriorityOrdered {
    private static final Logger log = LoggerFactory.getLogger(ApplicationContextHold.class);
    /**
     * Shared by all static methods and null until the first callback; each later
     * setApplicationContext call replaces the stored context.
     */
    private static ApplicationContext ctx;

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE + 1 is one step after the highest precedence, so sorting by order puts
        // this bean ahead of nearly every other ordered component.
        return Integer.MIN_VALUE + 1;
    }

    public static ApplicationContext getApplicationContext() {
        // Throws an ApplicationContextException rather than returning null when no context has
        // been set.
        checkApplicationContext();
        return ctx;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String beanName) {
        try {
            // CastUtils.cast turns the returned Object into the caller's T. ctx is not checked
            // here, so before it is set the call throws, is caught like a missing bean, and null
            // is returned.
            return CastUtils.cast(ctx.getBean(beanName));
        } catch (Exception e) {
            log.error("Failed to get bean of name '{}'; if it is missing, consider defining it in your configuration.", beanName, e);
            return null;
        }
    }

    public static <T> T getBean(Class<T> requiredType) {
        try {
            return ctx.getBean(requiredType);
        } catch (Exception e) {
            log.error("Consider defining a bean of type '{}' in your configuration.", requiredType.getName(), e);
            return null;
        }
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> requiredType) {
        try {
            return ctx.getBeansOfType(requiredType);
        } catch (Exception e) {
            log.error("Consider defining a bean of type '{}' in your configuration.", requiredType.getName(), e);
            return null;
        }
    }

    public static String[] getBeanNamesForAnnotation(Class<? extends Annotation> annotationType) {
        try {
            return ctx.getBeanNamesForAnnotation(annotationType);
        } catch (Exception e) {
            log.error("Consider defining a bean of annotation type '{}' in your configuration.", annotationType.getName(), e);
            return null;
        }
    }

    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        try {
            return ctx.getBeansWithAnnotation(annotationType);
        } catch (Exception e) {
            log.error("Consider defining a bean of annotation type '{}' in your configuration.", annotationType.getName(), e);
            return null;
        }
    }

    public static <T> T createBean(Class<T> requiredType) {
        try {
            // AutowireCapableBeanFactory.createBean builds and autowires a new instance without
            // registering it. An unset context makes getApplicationContext throw, which the catch
            // logs like any other failure, returning null.
            return getApplicationContext().getAutowireCapableBeanFactory().createBean(requiredType);
        } catch (Exception e) {
            log.error("Consider defining a bean of type '{}' in your configuration.", requiredType.getName(), e);
            return null;
        }
    }

    public static void registerBean(String beanName, BeanDefinition beanDefinition) {
        // The cast expects the context's bean factory to also be a BeanDefinitionRegistry;
        // exceptions from the cast or the registration reach the caller, unlike in the lookups.
        BeanDefinitionRegistry registry = CastUtils.cast(getApplicationContext().getAutowireCapableBeanFactory());
        registry.registerBeanDefinition(beanName, beanDefinition);
    }

    public static void removeBean(String beanName) {
        BeanDefinitionRegistry registry = CastUtils.cast(getApplicationContext().getAutowireCapableBeanFactory());
        registry.removeBeanDefinition(beanName);
    }

    private static void checkApplicationContext() {
        if (ctx == null) {
            throw new ApplicationContextException("Invalid application context: needs to be of type [" + ApplicationContextHold.class.getName() + "]");
        }
    }
}
