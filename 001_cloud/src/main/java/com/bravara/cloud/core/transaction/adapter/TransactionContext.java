/*
 * Keeps, per thread, a map from a long key to a transaction manager, so code on the same thread
 * can store, look up and drop it.
 */
package com.bravara.cloud.core.transaction.adapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * <p>分布式事务上下文，通过线程隔离
 */
public class TransactionContext {
    private static final ThreadLocal<Map<Long, PlatformTransactionManager>> LOCAL_TRANSACTION = new ThreadLocal<>();

    /**
     * A fresh map replaces the thread's current one, so keys stored earlier on this thread are
     * dropped.
     */
    public static void put(long key, PlatformTransactionManager transactionManager) {
        Map<Long, PlatformTransactionManager> map = new HashMap<>();
        map.put(key, transactionManager);
        LOCAL_TRANSACTION.set(map);
    }

    public static Map<Long, PlatformTransactionManager> get() {
        return LOCAL_TRANSACTION.get();
    }

    public static PlatformTransactionManager get(long key) {
        // Returns null both when nothing was put on this thread and when the key is absent.
        return Optional.ofNullable(get()).filter(v -> v.containsKey(key)).map(v -> v.get(key)).orElse(null);
    }

    public static void remove(long key) {
        Optional.ofNullable(get()).filter(v -> v.containsKey(key)).ifPresent(v -> v.remove(key));
    }

    /**
     * Empties the map but leaves it bound to the thread.
     */
    public static void clear() {
        Optional.ofNullable(get()).ifPresent(Map::clear);
    }
}
