/*
 * Holds local service objects by service name in one static DefaultCacheProvider shared by the
 * whole JVM. Each static method passes straight through to that provider.
 */
package com.bravara.cloud.rpc.store;

import com.bravara.cloud.cache.provider.DefaultCacheProvider;

import java.util.Map;
import java.util.Set;

/**
 * 本地服务
 */
public class ServiceBeanCache {
    private static final DefaultCacheProvider CACHE = new DefaultCacheProvider();

    /**
     * Returns whatever the provider's no-argument get gives back as the name-to-object map.
     */
    public static Map<String, Object> getServices() {
        return CACHE.get();
    }

    public static Object getService(String serviceName) {
        return CACHE.get(serviceName);
    }

    public static void addService(String serviceName, Object bean) {
        CACHE.put(serviceName, bean);
    }

    public static Set<String> keysService() {
        return CACHE.keys();
    }

    public static void removeService(String serviceName) {
        CACHE.remove(serviceName);
    }

    public static void clearServices() {
        CACHE.clear();
    }
}
