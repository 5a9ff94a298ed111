/*
 * Serves dictionary entries from an in-memory hash map, with get, getList, getMap and put first
 * calling sync() while the loaded flag is still false.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.IDataDictCache;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class DefaultDataDictProvider implements IDataDictCache {
    /**
     * 数据字典Code:Value映射
     */
    private Map<String, Object> data = Maps.newHashMap();

    /**
     * Set only by sync(); has, remove and clear work on the map without checking it.
     */
    private boolean isLoaded = false;

    @Override
    public Object get(String key) {
        // 未初始化，加载字典数据
        if (!isLoaded) sync();
        return data.get(key);
    }

    @Override
    public synchronized boolean sync() {
        // 修改初始化状态
        isLoaded = true;
        return true;
    }

    @Override
    public List<String> getList(String key) {
        // 未初始化，加载字典数据
        if (!isLoaded) sync();
        // The cast checks only that the value is a List, not its element types; a missing key
        // returns null.
        return (List<String>) data.get(key);
    }

    @Override
    public Map<String, String> getMap(String key) {
        // 未初始化，加载字典数据
        if (!isLoaded) sync();
        return (Map<String, String>) data.get(key);
    }

    @Override
    public void put(String key, Object data) {
        // 未初始化，加载字典数据
        if (!isLoaded) sync();
        return;
    }

    @Override
    public boolean has(String key) {
        return this.data.containsKey(key);
    }

    @Override
    public void remove(String key) {
        this.data.remove(key);
    }

    @Override
    public void clear() {
        this.data.clear();
    }
}
