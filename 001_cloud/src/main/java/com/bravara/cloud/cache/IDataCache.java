package com.bravara.cloud.cache;

import java.util.List;
import java.util.Map;

/**
 * 描述: 数据缓存接口 <br>
 */
public interface IDataCache extends ICache {

    /**
     * 获取列表缓存
     *
     * @param key the key
     * @param <T> the type parameter
     * @return the list
     */
    <T> List<T> getList(String key);

    /**
     * 获取Map形式缓存
     *
     * @param key the key
     * @param <T> the type parameter
     * @return the map
     */
    <T> Map<String, T> getMap(String key);

    /**
     * 同步数据
     *
     * @return the boolean
     */
    boolean sync();
}
