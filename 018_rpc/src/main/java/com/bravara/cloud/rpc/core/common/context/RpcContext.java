/*
 * Keeps a per-thread map of RPC context values behind static accessors. The map is created lazily
 * on the first put and is bound only to the calling thread.
 */
package com.bravara.cloud.rpc.core.common.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Thread-local RPC context
 */
public class RpcContext {
    private static final ThreadLocal<Map<String, Object>> LOCAL_CONTEXT = new ThreadLocal<>();

    public static Map<String, Object> get() {
        return LOCAL_CONTEXT.get();
    }

    public static void set(Map<String, Object> map) {
        LOCAL_CONTEXT.set(map);
    }

    /**
     * Empties the map but leaves it bound, so later puts reuse it.
     */
    public static void clear(){
        Optional.ofNullable(get()).ifPresent(Map::clear);
    }

    /**
     * Returns null both when the key is absent and when the key maps to null.
     */
    public static Object get(String key) {
        return Optional.ofNullable(get())
                .filter(v -> v.containsKey(key))
                .map(v -> v.get(key)).orElse(null);
    }

    public static void put(String key, Object obj) {
        set(Optional.ofNullable(get())
                .map(map -> {
                    map.put(key, obj);
                    return map;
                })
                .orElseGet(() -> {
                    // The first put on a thread starts a HashMap, so null keys and values are
                    // accepted.
                    Map<String, Object> map = new HashMap<>();
                    map.put(key, obj);
                    return map;
                }));
    }

    public static void remove(String key) {
        Optional.ofNullable(get())
                .filter(v -> v.containsKey(key))
                .ifPresent(v -> {
                    v.remove(key);
                    set(v);
                });
    }
}
