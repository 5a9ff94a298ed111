/*
 * Plugin added only at run time whose before and after advice both match GreetService.hello; each
 * call records an event in PluginEvents.EVENTS, which PluginTest reads to tell whether the advice
 * ran.
 */
package com.bravara.cloud.testapp.plugins;

import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.IPluginAfter;
import com.bravara.cloud.plugin.IPluginBefore;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugin.annotation.PluginAfterAdvice;
import com.bravara.cloud.plugin.annotation.PluginBeforeAdvice;

import java.lang.reflect.Method;

/**
 * Registered at run time only; runs around GreetService.hello.
 */
@Plugin(value = "audit", loadOnStartup = false)
@PluginBeforeAdvice(expression = "execution(* com.bravara.cloud.testapp.service.GreetService.hello(..))")
@PluginAfterAdvice(expression = "execution(* com.bravara.cloud.testapp.service.GreetService.hello(..))")
public class AuditPlugin implements IPlugin, IPluginBefore, IPluginAfter {
    @Override
    public boolean init() {
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void before(Method method, Object[] args, Object target) {
        // args[0] is hello's single argument, so "before hello b" means hello was called with "b".
        PluginEvents.EVENTS.add("before " + method.getName() + " " + args[0]);
    }

    @Override
    public void afterReturning(Object returnValue, Method method, Object[] args, Object target) {
        // Only the return value is recorded, so "after hello b" means hello returned "hello b".
        PluginEvents.EVENTS.add("after " + returnValue);
    }
}
