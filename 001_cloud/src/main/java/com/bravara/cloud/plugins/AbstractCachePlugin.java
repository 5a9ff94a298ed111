/*
 * Registers a Redis hash-backed cache as a plugin. init() runs sync() and, only when it returns
 * true, stores this instance in ApplicationComponents under its key; destroy() puts a
 * DefaultDataCacheProvider into that same slot.
 */
package com.bravara.cloud.plugins;

import com.bravara.cloud.cache.IDataCache;
import com.bravara.cloud.cache.provider.DefaultDataCacheProvider;
import com.bravara.cloud.cache.provider.RedisHashProvider;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.plugin.IPlugin;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 实现{@link IPlugin#init()}方法将执行：
 * - 同步Redis
 * - 将IDataCache注入到DataCache
 */
public abstract class AbstractCachePlugin<T> extends RedisHashProvider<T> implements IDataCache, IPlugin {

    /**
     * Kept here because init() and destroy() both need the same registration key that was passed
     * to the superclass.
     */
    private final String key;

    public AbstractCachePlugin(RedisTemplate redisTemplate, String key) {
        super(redisTemplate, key);
        this.key = key;
    }

    @Override
    public boolean init() {
        // Synchronize Redis
        if (sync()) {
            ApplicationComponents.setDataCacheProvider(key, this);
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        ApplicationComponents.setDataCacheProvider(key, new DefaultDataCacheProvider());
    }
}
