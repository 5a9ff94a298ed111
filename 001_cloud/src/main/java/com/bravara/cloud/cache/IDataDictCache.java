/*
 * Declares a cache of data dictionary entries keyed by dictionary code, read as raw values, string
 * lists or string maps, plus a boolean-returning sync.
 */
package com.bravara.cloud.cache;

import java.util.List;
import java.util.Map;

/**
 * 数据字典缓存 Cache
 */
@SuppressWarnings("unchecked")
public interface IDataDictCache {

    <T> T get(String key);

    List<String> getList(String dictCode);

    Map<String, String> getMap(String dictCode);

    void put(final String key, Object data);

    boolean has(final String key);

    void remove(final String key);

    void clear();

    boolean sync();
}
