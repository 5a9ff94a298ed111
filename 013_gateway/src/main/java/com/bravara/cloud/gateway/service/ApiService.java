/*
 * Saves Api entities but refuses duplicates, meaning another record with the same path, stage and,
 * when set, HTTP method. A non-duplicate gets a created or modified date, and its attached Hystrix
 * and Strategy are saved before it. All of this runs in one transaction that rolls back on any
 * exception.
 */
package com.bravara.cloud.gateway.service;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.gateway.domain.Api;
import com.bravara.cloud.gateway.domain.Hystrix;
import com.bravara.cloud.gateway.domain.Strategy;
import com.bravara.cloud.gateway.repository.ApiRepository;
import com.bravara.cloud.gateway.repository.HystrixRepository;
import com.bravara.cloud.gateway.repository.StrategyRepository;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * API Service
 */
@Service
@Profile("mysql")
public class ApiService extends BaseService<Api, String> {
    @Resource
    private ApiRepository repository;
    @Resource
    private HystrixRepository hystrixRepository;
    @Resource
    private StrategyRepository strategyRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Api save(Api api) {
        Condition condition = Condition.build()
                .eq("path", api.getPath())
                .eq("stage", api.getStage());
        if (!Objects.isNull(api.getHttpMethod())) {
            condition.eq("httpMethod", api.getHttpMethod());
        }
        // An Api counts as a duplicate if it is new (null id) and any record matches, or if a
        // match has a different id. For example, a second new Api with path /orders and stage prod
        // is returned as given, with no dates set and nothing saved.
        if ((Objects.isNull(api.getId()) && count(condition) > 0) ||
                count(condition.ne("id", api.getId())) > 0) {
            return api;
        }

        if (api.isNew()) {
            api.setCreatedDate(new Date());
        } else {
            api.setLastModifiedDate(new Date());
        }

        // Hystrix and Strategy are saved before the Api, and the returned instances are set back
        // on it, so the Api is stored against the persisted rows.
        if (!Objects.isNull(api.getHystrix())) {
            api.setHystrix(hystrixRepository.save(api.getHystrix()));
        }
        if (!Objects.isNull(api.getStrategy())) {
            api.setStrategy(strategyRepository.save(api.getStrategy()));
        }
        return repository.save(api);
    }
}
