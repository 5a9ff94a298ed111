/*
 * Contract for client-side balancers that choose an instance by service id and execute a request.
 */
package com.bravara.cloud.core.loadbalancer;

import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;

/**
 * 客户端负载均衡
 */
public interface LoadBalancer<T> extends InstanceChooser<T, String> {
    ClientResponse execute(ClientRequest request);

    static String getServiceId(String uri) {
        int prefixLen = "service://".length();
        int length = uri.indexOf("/", prefixLen);
        return length != -1 ? uri.substring(prefixLen, length) : uri.substring(prefixLen);
    }
}
