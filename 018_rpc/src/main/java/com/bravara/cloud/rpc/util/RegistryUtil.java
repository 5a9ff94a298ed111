/*
 * Derives service names, registry ids and registry paths for RPC service registration, and parses
 * them back.
 */
package com.bravara.cloud.rpc.util;

import com.bravara.cloud.rpc.config.annotation.RpcService;
import lombok.SneakyThrows;

import java.net.InetAddress;

import org.springframework.aop.support.AopUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class RegistryUtil {

    public static String getServiceName(Object bean) {
        Class<?> clazz = bean.getClass();
        // The bean's runtime class must carry @RpcService, or the next line throws.
        RpcService rpcService = clazz.getAnnotation(RpcService.class);
        String name;
        if (StringUtils.hasText(rpcService.value())) {
            name = rpcService.value();
        } else {
            // Unwraps an AOP proxy and uses the first interface's name when the annotation value
            // is blank.
            Class<?>[] interfaces = AopUtils.getTargetClass(bean).getInterfaces();
            Assert.notEmpty(interfaces, "Must implement an interface " + clazz.getName());
            name = interfaces[0].getName();
        }
        return name;
    }

    public static String toRegistryId(String serviceName, String address, int port) {
        return serviceName
                .concat("-")
                .concat(address)
                .concat(":") + port;
    }

    @SneakyThrows
    public static String toRegistryName(String path, String serviceName, int port) {
        String serverHost = InetAddress.getLocalHost().getHostAddress() + ":" + port;
        return path.concat("/")
                .concat(serviceName)
                .concat("/")
                .concat(serverHost);
    }

    public static String getKey(String serviceId) {
        return serviceId.substring(0, serviceId.lastIndexOf("-"));
    }

    public static boolean matchTagService(String tag, String serviceName) {
        return tag.contains("/") && serviceName.equals(tag.split("/")[2]);
    }
}
