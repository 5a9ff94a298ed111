package com.bravara.cloud.core.event;

/**
 * 事件接口
 */
public interface IEvent<S, T> {

    /**
     * 执行
     *
     * @param source 处理对象
     * @param params 传递参数
     */
    void onTrigger(S source, T params);
}
