package com.bravara.cloud.core.loadbalancer;

/**
 * 类说明：负载选择器接口
 */
public interface InstanceChooser<T, R> {
    /**
     * <p>Title: choose</p>
     * <p>Description: 负载选择</p>
     *
     * @param r 任意变量
     * @return T
     */
    T choose(R r);
}
