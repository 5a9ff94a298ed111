package com.bravara.cloud.plugin;

import java.lang.reflect.Method;

/**
 * Called after the target method returns. It is wired only through PluginAfterAdvice in
 * AbstractPlugin.register.
 */
public interface IPluginAfter {
    /**
     * <p>Title: afterReturning</p>
     * <p>Description: 执行后方法调用</p>
     *
     * @param returnValue 结果
     * @param method      方法
     * @param args        参数
     * @param target      注册对象
     */
    void afterReturning(Object returnValue, Method method, Object[] args, Object target);
}
