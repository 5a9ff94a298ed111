/*
 * Spring service for monitor solutions that overrides save, update, lookup and delete from the
 * generic BaseService. Each call goes to the repository or to the base class, and Redis cache
 * annotations run around it. Writes and deletes run in transactions that roll back on any
 * exception, checked ones included. The lookup has no transaction of its own.
 */
package com.bravara.cloud.admin.service.monitor.impl;

import com.bravara.cloud.admin.domain.monitor.MonitorSolution;
import com.bravara.cloud.admin.repository.monitor.MonitorSolutionRepository;
import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.data.jpa.BaseService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the "bravara:monitor:rules" Redis cache in step with the repository: save and update refresh
 * the entry, lookups fill it, delete evicts it, all keyed by solution id.
 */
@Service
public class MonitorSolutionService extends BaseService<MonitorSolution, String> {
    @Resource
    private MonitorSolutionRepository repository;

    @Override
    @RedisCachePut(cacheName = "bravara:monitor:rules", key = "#solution.id")
    @Transactional(rollbackFor = Exception.class)
    public MonitorSolution save(MonitorSolution solution) {
        return repository.save(solution);
    }

    @Override
    @RedisCachePut(cacheName = "bravara:monitor:rules", key = "#id")
    @Transactional(rollbackFor = Exception.class)
    public MonitorSolution update(String id, MonitorSolution solution) {
        return super.update(id, solution);
    }

    @Override
    @RedisCacheable(cacheName = "bravara:monitor:rules", key = "#id", clz = MonitorSolution.class)
    public MonitorSolution findById(String id) {
        // An absent id yields null rather than an exception. A found entity passes through the
        // base class's resloveLazyInit before it is returned.
        return repository.findById(id).map(entity -> super.resloveLazyInit(entity)).orElse(null);
    }

    @Override
    @RedisCacheEvict(cacheName = "bravara:monitor:rules", key = "#id")
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        repository.deleteById(id);
    }
}
