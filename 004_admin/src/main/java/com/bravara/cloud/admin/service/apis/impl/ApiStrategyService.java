/*
 * Keeps the per-stage bindings between monitoring strategies and APIs in the database, and mirrors
 * each new binding and each unbinding into the strategy cache through StrategyService. bindApi
 * replaces the whole set of APIs a strategy has in one stage. unBindApi removes the listed
 * bindings one by one. Each method runs in a single transaction.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.domain.apis.ApiStrategy;
import com.bravara.cloud.admin.domain.apis.Strategy;
import com.bravara.cloud.admin.repository.apis.ApiStrategyRepository;
import com.bravara.cloud.admin.service.apis.IApiStrategy;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.Stage;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 监控服务Service
 * </p>
 *
 */
@Service
public class ApiStrategyService extends BaseService<ApiStrategy, String> implements IApiStrategy {
    @Resource
    private ApiStrategyRepository repository;
    @Resource
    private StrategyService strategyService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bindApi(String strategyId, Stage stage, List<String> apiList) {
        // 绑定策略之前 先解除绑定关系
        delete(Condition.build().eq("strategy.id", strategyId).eq("stage", stage));

        // An empty list leaves the strategy with no APIs in this stage. Otherwise a second delete
        // drops any binding of the listed APIs in this stage to a strategy of the same type, so
        // each API keeps at most one strategy per type per stage; e.g. binding S2 of type T to
        // api1 removes api1's earlier S1 of type T.
        if (apiList.size() > 0) {
            // 把API绑定数据插入数据库
            Strategy strategy = strategyService.findById(strategyId);
            // 同阶段已经绑定的相同类型策略先解绑
            delete(Condition.build().eq("strategy.strategyType", strategy.getStrategyType())
                    .eq("stage", stage).in("api.id", apiList));
            // 绑定到新的API上
            apiList.forEach(apiId -> {
                // The Api is referenced by id only, and the instance returned by save is what goes
                // to the cache.
                ApiStrategy apiStrategy = repository.save(new ApiStrategy()
                        .setApi(new Api().setId(apiId))
                        .setStage(stage)
                        .setStrategy(strategy));
                // 并缓存
                strategyService.addApiStrategyCache(apiStrategy);
            });
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unBindApi(String strategyId, List<ApiStrategy> apiStrategies) {
        // Each entry supplies the stage and API id used for both the row delete and the cache
        // removal; the strategy id comes from the parameter, not from the entry. An empty list
        // changes nothing.
        apiStrategies.forEach(apiStrategy -> {
            // 从数据库删除 ApiStrategy
            delete(Condition.build()
                    .eq("strategy.id", strategyId)
                    .eq("stage", apiStrategy.getStage())
                    .eq("api.id", apiStrategy.getApi().getId()));
            // 删除API缓存的监控策略
            strategyService.removeApiStrategyCache(strategyId, apiStrategy);
        });
    }
}
