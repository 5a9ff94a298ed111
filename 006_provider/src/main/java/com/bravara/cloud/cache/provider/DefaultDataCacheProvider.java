/*
 * Extends the in-memory DefaultCacheProvider with typed list and map reads, which cast whatever
 * get(key) returns, and with a sync that has nothing to load.
 */
package com.bravara.cloud.cache.provider;

import com.bravara.cloud.cache.IDataCache;
import com.bravara.cloud.kit.CastUtils;

import java.util.List;
import java.util.Map;

/**
 * 默认数据缓存: 内存缓存, 无需同步数据
 */
public class DefaultDataCacheProvider extends DefaultCacheProvider implements IDataCache {

    @Override
    public <T> List<T> getList(String key) {
        return CastUtils.cast(get(key));
    }

    @Override
    public <T> Map<String, T> getMap(String key) {
        return CastUtils.cast(get(key));
    }

    @Override
    public boolean sync() {
        // The data lives only in this process, so there is nothing to fetch and the call reports
        // success.
        return true;
    }
}
