/*
 * Saves and deletes monitoring strategies, and maintains a cached list of the strategies applied
 * to each API in each stage. save and delete carry annotations for the 'bravara:monitor:strategy'
 * cache keyed by strategy id. addApiStrategyCache and removeApiStrategyCache read, edit and write
 * back the list held by StrategyCacheHelper; ApiStrategyService calls them after each binding
 * change.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.ApiStrategy;
import com.bravara.cloud.admin.domain.apis.Strategy;
import com.bravara.cloud.admin.repository.apis.StrategyRepository;
import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.helpers.StrategyCacheHelper;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * <p>
 * 监控策略Service
 * </p>
 *
 */
@Service
public class StrategyService extends BaseService<Strategy, String> {
    @Resource
    private StrategyRepository repository;

    /**
     * 保存
     *
     * @param strategy Strategy
     */
    @Override
    @RedisCachePut(cacheName = "bravara:monitor:strategy", key = "#strategy.id")
    @Transactional(rollbackFor = Exception.class)
    public Strategy save(Strategy strategy) {
        // Uniqueness is checked on name together with strategyType, so two strategies may share a
        // name when their types differ.
        checkRepeat(strategy.getId(),
                Condition.build()
                        .eq("name", strategy.getName())
                        .eq("strategyType", strategy.getStrategyType()),
                "策略\"" + strategy.getName() + "\"已存在"
        );
        return repository.save(strategy);
    }

    /**
     * 删除
     *
     * @param id Serializable
     */
    @Override
    @RedisCacheEvict(cacheName = "bravara:monitor:strategy", key = "#id")
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        Strategy strategy = findById(id);
        // Deletion is refused while any ApiStrategy still references the strategy, so unbinding
        // must come first.
        Assert.state(CollectionUtils.isEmpty(strategy.getApiStrategies()), "请先解除\"" + strategy.getName() + "\"绑定的API");
        repository.deleteById(id);
    }

    /**
     * 添加策略至缓存
     */
    public void addApiStrategyCache(ApiStrategy apiStrategy) {
        String apiId = apiStrategy.getApi().getId();
        List<BaseStrategy> strategies = StrategyCacheHelper.getStrategies(apiStrategy.getStage(), apiId);

        // 新增至缓存 先移除旧数据
        strategies.removeIf(strategy -> strategy.getId().equals(apiStrategy.getStrategy().getId()));
        // Replaces rather than duplicates: with a cached list [A, B], adding A again gives [B, A].
        // setApiStrategies(null) is applied to the Strategy object itself before it is stored, so
        // the caller's entity loses its loaded bindings list too.
        strategies.add(apiStrategy.getStrategy().setApiStrategies(null));
        StrategyCacheHelper.putStrategiesByStage(apiId, apiStrategy.getStage(), strategies);
    }

    /**
     * 从缓存移除策略
     */
    public void removeApiStrategyCache(String strategyId, ApiStrategy apiStrategy) {
        String apiId = apiStrategy.getApi().getId();
        List<BaseStrategy> strategies = StrategyCacheHelper.getStrategies(apiStrategy.getStage(), apiId);

        // 清理缓存
        strategies.removeIf(strategy -> strategy.getId().equals(strategyId));
        // When the last strategy goes, the entry for this API and stage is removed instead of an
        // empty list being stored; e.g. [A] minus A is empty, so removeStrategiesByStage runs.
        if (strategies.size() > 0) {
            StrategyCacheHelper.putStrategiesByStage(apiId, apiStrategy.getStage(), strategies);
        } else {
            StrategyCacheHelper.removeStrategiesByStage(apiId, apiStrategy.getStage());
        }
    }
}
