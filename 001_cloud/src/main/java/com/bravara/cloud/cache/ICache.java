package com.bravara.cloud.cache;

import java.util.Set;

public interface ICache {

    <T> T get(String key);

    void put(String key, Object value);

    /**
     * Same as put, but the entry expires after the given timeout.
     */
    void put(String key, Object value, long timeout);

    boolean has(String key);

    void remove(String key);

    void removeByPrefix(String kerPrefix);

    void clear();

    Set keys();
}
