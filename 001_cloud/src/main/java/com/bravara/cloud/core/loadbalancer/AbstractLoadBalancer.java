package com.bravara.cloud.core.loadbalancer;

import com.bravara.cloud.kit.HttpKit;

/**
 * 类说明：负载均衡抽象类
 */
public abstract class AbstractLoadBalancer {
    /**
     * <p>Title: getServiceId</p>
     * <p>Description: 根据url获得serviceId</p>
     *
     * @param path url
     * @return String
     */
    protected static String getServiceId(String path) {
        int prefixLen = "service://".length();
        int tagLen = path.indexOf("/", prefixLen);
        return tagLen != -1 ? path.substring(prefixLen, tagLen) : path.substring(prefixLen);
    }

    /**
     * <p>Title: encodePath</p>
     * <p>Description: url拼接</p>
     *
     * @param address 地址
     * @param port    端口
     * @return url
     */
    protected static String encodePath(String address, int port) {
        return HttpKit.buildUrl("http", address, port);
    }
}
