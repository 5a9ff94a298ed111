package com.bravara.cloud.rpc.registry;

import java.util.Map;
import java.util.Set;

/**
 * 服务注册与发现客户端
 */
public interface DiscoveryClient {

    /**
     * 手动获取接口获取接口层与服务层的关系
     */
    void refresh();

    /**
     * 获取服务关系
     *
     * @return 服务名与服务地址集合
     */
    Map<String, Set<String>> getServiceAddresses();

    /**
     * 根据服务名获取对应的服务器实例
     *
     * @param serviceName 服务名
     * @return 服务地址
     */
    String choose(String serviceName);

    /**
     * 将服务从注册中心注销
     *
     * @param address 服务地址
     */
    void deregister(final String address);

    /**
     * 服务注册中心容器消亡
     */
    void destroy();
}
