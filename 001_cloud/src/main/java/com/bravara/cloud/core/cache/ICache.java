package com.bravara.cloud.core.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 描述: 缓存接口 <br>
 */
public interface ICache {

    /**
     * 获取全部缓存
     *
     * @param <T> the type parameter
     * @return the map
     */
    <T> Map<String, T> get();


    /**
     * 根据key获取缓存
     *
     * @param key the key
     * @param <T> the type parameter
     * @return the t
     */
    <T> T get(String key);

    /**
     * 设置缓存
     *
     * @param key   the key
     * @param value the value
     */
    void put(String key, Object value);

    /**
     * 设置缓存
     *
     * @param key        the key
     * @param value      the value
     * @param expireTime the expire time 单位毫秒
     */
    void put(String key, Object value, long expireTime);

    /**
     * 设置缓存
     *
     * @param key        the key
     * @param value      the value
     * @param expireTime the expire time
     * @param timeUnit   时间单位
     */
    void put(String key, Object value, long expireTime, TimeUnit timeUnit);

    /**
     * 获取缓存所有关键字
     *
     * @return the set
     */
    Set<String> keys();

    /**
     * 是否存在关键字
     *
     * @param key the key
     * @return the boolean
     */
    boolean has(String key);

    /**
     * 移除关键字缓存
     *
     * @param key the key
     */
    void remove(String key);

    /**
     * 按前缀移除
     *
     * @param prefix the prefix
     */
    void removeByPrefix(String prefix);

    /**
     * 清空缓存
     */
    void clear();
}
