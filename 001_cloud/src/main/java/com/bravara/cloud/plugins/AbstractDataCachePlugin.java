/*
 * Supplies dictionary data as a plugin. init() runs sync() and, only when it succeeds, installs
 * this object as the dictionary data provider in ApplicationComponents; destroy() reinstalls a
 * DefaultDataCacheProvider. Reads take the values stored under two fixed Redis keys through one
 * RedisProvider and convert them with JSON into a list of Dict or a nested cascade map.
 */
package com.bravara.cloud.plugins;

import com.bravara.cloud.cache.provider.DefaultDataCacheProvider;
import com.bravara.cloud.cache.provider.RedisProvider;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.cache.IDictData;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.dto.tree.TreeNodeDTO;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.plugin.IPlugin;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 实现{@link IPlugin#init()}方法将执行：
 * - 同步Redis
 * - 将IDictData注入到DataCache
 */
public abstract class AbstractDataCachePlugin extends DefaultDataCacheProvider implements IDictData, IPlugin {

    /**
     * Built once in the constructor from the supplied template, and protected so subclasses reach
     * the same wrapper.
     */
    protected final RedisProvider redisProvider;

    public AbstractDataCachePlugin(RedisTemplate redisTemplate) {
        this.redisProvider = new RedisProvider(redisTemplate);
    }

    @Override
    public boolean init() {
        // Synchronize Redis
        if (sync()) {
            ApplicationComponents.setDictDataCacheProvider(this);
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        ApplicationComponents.setDictDataCacheProvider(new DefaultDataCacheProvider());
    }

    @Override
    public List<Dict> getDictList() {
        // Reads "bravara:dict:base" on every call and converts it to Dict objects, with no copy
        // kept in this object.
        return JSON.object2list(this.redisProvider.get("bravara:dict:base"), Dict.class);
    }

    @Override
    public Map<String, Map<String, List<TreeNodeDTO>>> getDictRelationsMap() {
        // The cascade entry is converted to a two-level map whose inner values are lists of tree
        // nodes.
        return JSON.object2Map(this.redisProvider.get("bravara:dict:cascade"));
    }
}
