/*
 * Returns an index for a given instance count by delegating to `AtomicIntegerKit.getAndIncrement`.
 */
package com.bravara.cloud.core.loadbalancer;

import com.bravara.cloud.kit.AtomicIntegerKit;

/**
 * 轮询器
 */
public class RoundRobinChooser implements InstanceChooser<Integer, Integer> {
    /**
     * 获取索引
     */
    @Override
    public Integer choose(Integer count) {
        return AtomicIntegerKit.getAndIncrement(count);
    }
}
