/*
 * Keeps a shared map from a key to a set of address strings in one static ConcurrentHashMap. Every
 * method is static and works directly on that map, so all callers in the JVM see the same state.
 */
package com.bravara.cloud.rpc.store;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程服务地址
 */
public class ServiceAddressCache {
    private static final ConcurrentHashMap<String, Set<String>> serviceAddress = new ConcurrentHashMap<>();

    /**
     * Returns the live map itself rather than a copy, so changes made through it act on this
     * cache.
     */
    public static Map<String, Set<String>> getServiceAddresses() {
        return ServiceAddressCache.serviceAddress;
    }

    public static Set<String> getServiceAddress(String key) {
        return ServiceAddressCache.serviceAddress.get(key);
    }

    /**
     * Replaces any set already stored under the key.
     */
    public static void addServiceAddress(String key, Set<String> value) {
        ServiceAddressCache.serviceAddress.put(key, value);
    }

    public static void removeServiceAddress(String key) {
        ServiceAddressCache.serviceAddress.remove(key);
    }

    public static void clearServiceAddresses() {
        ServiceAddressCache.serviceAddress.clear();
    }
}
