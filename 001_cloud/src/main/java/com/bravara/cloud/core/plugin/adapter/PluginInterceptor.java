/*
 * An AspectJ aspect that runs plugin callbacks around every method in packages named web, and in
 * service impl packages, under com.bravara.cloud. Plugins are registered with their own AspectJ
 * expression. On each intercepted call, doBefore or doAfterReturningDb walks the matching map,
 * builds a pointcut from each stored expression, and calls only the plugins whose expression
 * matches the method and the target's runtime class. The maps are plain HashMaps, so plugins run
 * in no fixed order.
 */
package com.bravara.cloud.core.plugin.adapter;

import com.bravara.cloud.core.plugin.IPluginAfter;
import com.bravara.cloud.core.plugin.IPluginBefore;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;

/**
 * 以切面的方式处理插件
 */
public class PluginInterceptor {
    private static final Logger log = LoggerFactory.getLogger(PluginInterceptor.class);
    /**
     * The maps are keyed by plugin instance. Adding the same instance again replaces its
     * expression, while a second instance of the same class gets its own entry.
     */
    private Map<IPluginBefore, String> beforeAdvices = new HashMap<>();
    private Map<IPluginAfter, String> afterAdvices = new HashMap<>();

    public void addBeforeAdvices(IPluginBefore plugin, String expression) {
        beforeAdvices.put(plugin, expression);
    }

    public void addAfterAdvices(IPluginAfter plugin, String expression) {
        afterAdvices.put(plugin, expression);
    }

    public void removeBeforeAdvices(IPluginBefore plugin) {
        // Removal is by class, not by instance. Every key whose class equals the argument's class,
        // or is a subclass of it, is dropped, so any instance of the registered class can be
        // passed in.
        beforeAdvices.keySet().removeIf(key -> plugin.getClass().isAssignableFrom(key.getClass()));
    }

    public void removeAfterAdvices(IPluginAfter plugin) {
        afterAdvices.keySet().removeIf(key -> plugin.getClass().isAssignableFrom(key.getClass()));
    }

    /**
     * 定义JOIN切点
     */
    @Pointcut("execution(* com.bravara.cloud..*.web..*.*(..)) || execution(* com.bravara.cloud..*.service..*.impl..*.*(..))")
    public void pluginAdvicePointcut() {
    }

    /**
     * 前置通知
     */
    @Before("pluginAdvicePointcut()")
    public void doBefore(final JoinPoint jp) {
        // The cast only succeeds when the join point comes from Spring AOP's proxy-based weaving.
        // Any other join point type throws ClassCastException here.
        MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) jp;
        MethodSignature methodSignature = (MethodSignature) methodJoinPoint.getSignature();
        Method method = methodSignature.getMethod();

        //使用通配符对切入点路径进行匹配判定
        beforeAdvices.keySet().forEach(plugin -> {
            // A new pointcut is built, and its expression parsed, for each plugin on every
            // intercepted call.
            AspectJExpressionPointcut ajp = new AspectJExpressionPointcut();
            ajp.setExpression(beforeAdvices.get(plugin));
            // The match uses the target's runtime class, so an expression naming an implementation
            // class can match even when the call went through an interface.
            if (ajp.matches(method, jp.getTarget().getClass(), jp.getArgs())) {
                log.debug("Execute the plug-in before notification.");
                plugin.before(method, jp.getArgs(), jp.getTarget());
            }
        });
    }

    /**
     * 访问目标方法正常后执行, 访问目标方法抛出异常则此处不执行
     */
    @AfterReturning(pointcut = "pluginAdvicePointcut()", returning = "returnValue")
    public void doAfterReturningDb(JoinPoint jp, Object returnValue) {
        // The same Spring-only cast as in doBefore. This advice runs only when the target returned
        // normally.
        MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) jp;
        MethodSignature methodSignature = (MethodSignature) methodJoinPoint.getSignature();
        Method method = methodSignature.getMethod();

        afterAdvices.keySet().forEach(plugin -> {
            AspectJExpressionPointcut ajp = new AspectJExpressionPointcut();
            ajp.setExpression(afterAdvices.get(plugin));
            if (ajp.matches(method, jp.getTarget().getClass(), jp.getArgs())) {
                log.debug("Execute the plug-in after retruning notification.");
                // The returned value is passed to the plugin as is. The plugin's own return type
                // is void, so it cannot replace what the caller receives.
                plugin.afterReturning(returnValue, method, jp.getArgs(), jp.getTarget());
            }
        });
    }
}
