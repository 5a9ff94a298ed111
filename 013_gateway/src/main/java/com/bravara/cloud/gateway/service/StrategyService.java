/*
 * Saves a flow-control strategy from its BaseStrategy form, and makes its API list the exact set
 * of Apis that use it, all in one transaction. The converted Strategy is saved first. Then every
 * Api pointing at it is cleared, and each listed API, matched by sn and stage, is pointed at it
 * with a new lastModifiedDate.
 */
package com.bravara.cloud.gateway.service;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.gateway.domain.Strategy;
import com.bravara.cloud.kit.reflection.BeanConvertKit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流量控制配置 Service
 */
@Service
@Profile("mysql")
public class StrategyService extends BaseService<Strategy, String> {
    private static final Logger log = LoggerFactory.getLogger(StrategyService.class);
    @Resource
    private ApiService apiService;

    @Transactional(rollbackFor = Exception.class)
    public void save(BaseStrategy baseStrategy) {
        // A null conversion result skips the whole save.
        Optional.ofNullable(BeanConvertKit.convert(baseStrategy, Strategy.class))
                // Saved first: the bulk updates below refer to the saved (managed) entity.
                .map(strategy -> save(strategy))
                .ifPresent(strategy -> {
                    String id = strategy.getId();
                    log.debug("更新策略[{}]", id);
                    // Clearing runs before binding, or it would undo the new links. For example,
                    // with Apis X and Y bound and a list of Y alone, X ends with no strategy, and
                    // Y keeps it with a new lastModifiedDate.
                    apiService.updateByProperty(
                            Condition.build().eq("strategy", strategy),
                            Condition.build().eq("strategy", null)
                    );

                    // With a null or empty list, the strategy ends bound to no Api.
                    List<BaseApi> apis = baseStrategy.getBaseApis();
                    if (CollectionUtils.isNotEmpty(apis)) {
                        log.debug("策略[{}]绑定{}个API", id, apis.size());
                        apis.forEach(api ->
                                apiService.updateByProperty(
                                        Condition.build().eq("sn", api.getSn()).eq("stage", api.getStage()),
                                        Condition.build().eq("strategy", strategy).eq("lastModifiedDate", new Date())
                                )
                        );
                    }
                });
    }
}
