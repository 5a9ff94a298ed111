/*
 * Loads the data dictionaries into Redis on sync. The whole dictionary tree goes under
 * "bravara:dict:base", and for every dictionary item with relations, its linked options go under
 * "bravara:dict:cascade". Before querying, `initializingDicts` sets a lazy initializer on the dict
 * service so each `Dict`'s items are loaded, then `Dict.tree` arranges the code-sorted list. Sync
 * returns false if either step throws.
 */
package com.bravara.cloud.admin.plugins;

import com.bravara.cloud.admin.service.system.IDict;
import com.bravara.cloud.admin.service.system.IDictItem;
import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.IdEntity;
import com.bravara.cloud.domain.system.Dict;
import com.bravara.cloud.dto.tree.TreeNodeDTO;
import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugins.AbstractDataCachePlugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 数据字典缓存
 */
@Plugin(value = "数据字典缓存", group = "系统", order = 3)
public class DataCacheProviderPlugin extends AbstractDataCachePlugin implements IPlugin {
    @Resource
    private IDict dictService;
    @Resource
    private IDictItem dictItemService;

    public DataCacheProviderPlugin(RedisTemplate redisTemplate) {
        super(redisTemplate);
    }

    @Override
    public boolean sync() {
        try {
            // Base dictionaries are written first, so a failure while building the cascade map
            // leaves the base entry already updated.
            redisProvider.put("bravara:dict:base", this.initializingDicts());
            redisProvider.put("bravara:dict:cascade", this.initializingDictRelations());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 缓存数据字典
     */
    private List<Dict> initializingDicts() {
        // The callback forces each `Dict`'s lazy items collection to load with
        // `Hibernate.initialize`, so the items are available when the tree is built and serialised
        // into Redis.
        dictService.setLazyInitializer(entity -> Hibernate.initialize(entity.getItems()));
        return Dict.tree(dictService.findAll(new OrderSort().setOrderField("code")));
    }

    /**
     * 缓存数据字典联动
     */
    private Map<String, Map<String, List<TreeNodeDTO>>> initializingDictRelations() {
        // Only items whose relations field is not null are included, keyed by item id.
        // `Collectors.toMap` throws on a duplicate id or a null relations result, which makes sync
        // return false.
        return dictItemService.findAll(Condition.build().isNotNull("relations"))
                .stream().collect(Collectors.toMap(IdEntity::getId, entity -> {
                    // 构造结构: DictItemId--[RelationDictItemId--[options]]
                    return dictItemService.findRelationsByDictItemId(entity.getId());
                }));
    }
}
