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
     * @param target 注册对象
     * @param method 方法
     * @param args   参数
     * @param result 结果
     */
    void afterReturning(Object target, Method method, Object[] args, Object result);
}
