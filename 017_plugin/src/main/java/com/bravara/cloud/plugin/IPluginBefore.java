package com.bravara.cloud.plugin;

import java.lang.reflect.Method;

/**
 * 类说明：插件会注入到相关方法中执行
 */
public interface IPluginBefore {
    /**
     * <p>Title: before</p>
     * <p>Description: 执行前方法调用</p>
     *
     * @param method 执行方法
     * @param args   参数
     * @param target 执行对象
     */
    void before(Method method, Object[] args, Object target);
}
