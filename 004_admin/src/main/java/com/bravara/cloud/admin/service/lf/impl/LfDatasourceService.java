/*
 * Stores named SQL datasources, each tied to a database record through its db field, and runs SQL
 * against the connection pool registered for that database. save and delete are annotated to put
 * and evict the copy cached in 'bravara:data:datasource' by id, and findById is annotated as
 * cacheable under the same name.
 */
package com.bravara.cloud.admin.service.lf.impl;

import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.admin.repository.lf.LfDatasourceRepository;
import com.bravara.cloud.admin.service.lf.ILfDatasource;
import com.bravara.cloud.config.redis.RedisCacheEvict;
import com.bravara.cloud.config.redis.RedisCachePut;
import com.bravara.cloud.config.redis.RedisCacheable;
import com.bravara.cloud.data.jdbc.DBKit;
import com.bravara.cloud.data.jdbc.DBPool;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 数据源 服务类
 * </p>
 *
 */
@Slf4j
@Service
public class LfDatasourceService extends BaseService<LfDatasource, String> implements ILfDatasource {
    @Resource
    private LfDatasourceRepository repository;

    /**
     * 创建保存
     *
     * @param datasource LfDatasource
     */
    @Override
    @RedisCachePut(cacheName = "bravara:data:datasource", key = "#datasource.id")
    @Transactional(rollbackFor = Exception.class)
    public LfDatasource save(LfDatasource datasource) {
        // Names are unique only within one db, so two databases may each hold a datasource with
        // the same name.
        checkRepeat(datasource.getId(),
                Condition.build()
                        .eq("name", datasource.getName())
                        .eq("db", datasource.getDb()),
                "数据源\"" + datasource.getName() + "\"已存在"
        );
        return repository.save(datasource);
    }

    @Override
    @RedisCacheable(cacheName = "bravara:data:datasource", key = "#id", clz = LfDatasource.class)
    public LfDatasource findById(String id) {
        // A missing id yields null rather than an exception, and a found entity goes through
        // resloveLazyInit before it is returned.
        return repository.findById(id)
                .map(datasource -> (LfDatasource) super.resloveLazyInit(datasource))
                .orElse(null);
    }

    @Override
    public List<Map<String, Object>> execSql(String db, String sql) {
        // A null sql returns an empty list without touching the pool. A non-null db is used as the
        // DBPool key, which matches the database id LfDatabaseService registers under, while a
        // null db falls back to getLFExchangeDataSource. orElse evaluates its argument eagerly, so
        // that fallback DBKit is built even when db is given.
        return Optional.ofNullable(sql)
                .map(ql -> Optional.ofNullable(db)
                        .map(key -> new DBKit(DBPool.getInstance().getDataSource(key)))
                        .orElse(new DBKit(DBPool.getInstance().getLFExchangeDataSource()))
                        .listToMap(ql))
                .orElse(new ArrayList<>());
    }

    /**
     * 删除
     *
     * @param id Serializable
     */
    @Override
    @RedisCacheEvict(cacheName = "bravara:data:datasource", key = "#id")
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        repository.deleteById(id);
    }
}
