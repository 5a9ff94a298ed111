/*
 * Declares a string-keyed cache whose reads are cast to the caller's chosen type and whose writes
 * may carry an expiry timeout, optionally with a time unit.
 */
package com.bravara.cloud.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public interface ICache {

    <T> Map<String, T> get();

    <T> T get(String key);

    void put(String key, Object value);

    void put(String key, Object value, long timeout);

    void put(String key, Object value, long timeout, TimeUnit timeUnit);

    boolean has(String key);

    void remove(String key);

    void removeByPrefix(String kerPrefix);

    void clear();

    Set keys();
}
