/*
 * Spring AOP before and after-returning advice that passes each advised call on to the registered
 * plugins whose AspectJ expression matches the method and the target's runtime class. Plugins are
 * added by instance together with an expression and removed by class. Matching builds a fresh
 * pointcut for each plugin on each call. The before hooks run ahead of the target. The after hooks
 * run only when the target returns without throwing.
 */
package com.bravara.cloud.plugin.adapter;

import com.bravara.cloud.plugin.IPluginAfter;
import com.bravara.cloud.plugin.IPluginBefore;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;

/**
 * 插件方法增强通知
 */
public class PluginMethodAdvice implements MethodBeforeAdvice, AfterReturningAdvice {
    private static final Logger log = LoggerFactory.getLogger(PluginMethodAdvice.class);
    private Map<IPluginBefore, String> beforeAdvices = new HashMap<>();
    private Map<IPluginAfter, String> afterAdvices = new HashMap<>();

    public void addBeforeAdvices(IPluginBefore plugin, String expression) {
        beforeAdvices.put(plugin, expression);
    }

    public void addAfterAdvices(IPluginAfter plugin, String expression) {
        afterAdvices.put(plugin, expression);
    }

    public void removeBeforeAdvices(IPluginBefore plugin) {
        // Any key of the argument's class, or of a subclass, is removed. A new instance of the
        // class therefore removes the one that was registered.
        beforeAdvices.keySet().removeIf(key -> plugin.getClass().isAssignableFrom(key.getClass()));
    }

    public void removeAfterAdvices(IPluginAfter plugin) {
        afterAdvices.keySet().removeIf(key -> plugin.getClass().isAssignableFrom(key.getClass()));
    }

    /**
     * 在目标方法之前被调用
     */
    @Override
    public void before(Method method, Object[] args, Object target) {
        beforeAdvices.keySet().forEach(plugin -> {

            /*
             * 用于指定一个插入点表达式的实现类,使用通配符对切入点路径进行匹配判定
             */
            AspectJExpressionPointcut ajp = new AspectJExpressionPointcut();
            // The expression is parsed when matches is called, so an invalid expression throws at
            // that point. That exception, or one thrown by a plugin, ends the loop and skips the
            // remaining plugins. When this advice throws, Spring does not invoke the target.
            ajp.setExpression(beforeAdvices.get(plugin));

            if (ajp.matches(method, target.getClass(), args)) {
                log.debug("Execute the plug-in before notification.");
                plugin.before(method, args, target);
            }
        });
    }

    /**
     * 在目标方法返回值返回后被调用, 访问目标方法抛出异常则此处不执行
     */
    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        afterAdvices.keySet().forEach(plugin -> {
            AspectJExpressionPointcut ajp = new AspectJExpressionPointcut();
            ajp.setExpression(afterAdvices.get(plugin));

            // For void methods Spring passes null as returnValue. The plugin receives the value
            // but cannot change what the caller gets back.
            if (ajp.matches(method, target.getClass(), args)) {
                log.debug("Execute the plug-in after retruning notification.");
                plugin.afterReturning(returnValue, method, args, target);
            }
        });
    }
}
