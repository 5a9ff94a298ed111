/*
 * Stores circuit-breaker configurations under unique names and refuses to delete one that is still
 * bound to APIs.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.Hystrix;
import com.bravara.cloud.admin.repository.apis.HystrixRepository;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * <p>
 * 熔断配置 Service
 * </p>
 *
 */
@Service
public class HystrixService extends BaseService<Hystrix, String> {
    @Resource
    private HystrixRepository repository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Hystrix save(Hystrix hystrix) {
        Condition condition = Condition.build().eq("name", hystrix.getName());
        // A new entity must find no row with its name; an existing one excludes its own id, so
        // re-saving under an unchanged name passes while taking another row's name fails.
        // Assert.state throws IllegalStateException, which rolls the transaction back.
        if (hystrix.isNew()) {
            Assert.state(count(condition) == 0, "配置\"" + hystrix.getName() + "\"已存在");
        } else {
            Assert.state(count(condition.ne("id", hystrix.getId())) == 0, "配置\"" + hystrix.getName() + "\"已存在");
        }

        return repository.save(hystrix);
    }

    /**
     * 删除
     *
     * @param id Serializable
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        Hystrix hystrix = findById(id);
        // getApis must be null or empty; any bound API stops the delete before deleteById runs.
        Assert.state(CollectionUtils.isEmpty(hystrix.getApis()), "\"" + hystrix.getName() + "\"已绑定API，无法删除");
        repository.deleteById(id);
    }
}
