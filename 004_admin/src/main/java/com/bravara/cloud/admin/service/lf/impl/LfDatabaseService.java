/*
 * Manages database connection records and keeps a runtime connection registry in step with them.
 * save derives the driver and URL from two dictionary maps, or an HTTP-style URL for the
 * elasticsearch type. It then persists the record and rebuilds its entry in DBPool or DBPoolHelper
 * under the record id. delete undoes that registration, and testDb reuses the same driver and URL
 * derivation to probe a connection without saving anything.
 */
package com.bravara.cloud.admin.service.lf.impl;

import com.bravara.cloud.admin.repository.lf.LfDatabaseRepository;
import com.bravara.cloud.admin.service.lf.ILfDatabase;
import com.bravara.cloud.admin.service.lf.ILfDatasource;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.jdbc.DBPool;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.helpers.DBPoolHelper;
import com.bravara.cloud.helpers.DictCacheHelper;

import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>
 * 数据库连接 服务类
 * </p>
 *
 */
@Service
public class LfDatabaseService extends BaseService<LfDatabase, String> implements ILfDatabase {
    @Resource
    private LfDatabaseRepository repository;
    @Resource
    private ILfDatasource datasourceService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public LfDatabase save(LfDatabase database) {
        checkRepeat(database.getId(), Condition.build().eq("name", database.getName()), "\"" + database.getName() + "\"已存在");

        if ("elasticsearch".equals(database.getType())) {
            database.setUrl(String.format("%s://%s:%s/_sql", WebContext.getRequestScheme(), database.getHost(), database.getPort()));
        } else {
            database.setDriver(getDriver(database.getType()));
            database.setUrl(toUrl(database.getType(), database.getHost(), database.getPort(), database.getDbName()));
        }

        repository.save(database);

        // 注册至DBPool
        if ("elasticsearch".equals(database.getType())) {
            DBPoolHelper.put(database.getId(), database);
        } else {
            // Registration follows the save and is keyed by the record id. An existing pool under
            // that id is destroyed first, so edited host or credentials replace the old pool.
            if (DBPool.getInstance().has(database.getId())) {
                DBPool.getInstance().destroy(database.getId());
            }
            DBPool.getInstance().create(database.getId(), database.getDriver(), database.getUrl(), database.getUsername(), database.getPassword());
        }
        return database;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Deletion is refused while any datasource row has db equal to this id.
        Assert.state(datasourceService.count(Condition.build().eq("db", id)) == 0, "请先删除数据库下的数据源");
        LfDatabase database = repository.getOne(id);
        repository.deleteById(id);
        // Cleanup mirrors save: elasticsearch entries leave DBPoolHelper, and other types have
        // their pool destroyed only if one exists.
        if ("elasticsearch".equals(database.getType())) {
            DBPoolHelper.remove(database.getId());
        } else {
            if (DBPool.getInstance().has(database.getId())) {
                DBPool.getInstance().destroy(database.getId());
            }
        }
    }

    @Override
    public Boolean testDb(String dbType, String host, Integer port, String dbName, String username, String password) {
        // Driver and URL are built exactly as save builds them, so the test uses the connection
        // string save would register.
        return DBPool.getInstance().test(getDriver(dbType), toUrl(dbType, host, port, dbName), username, password);
    }

    private String getDriver(String type) {
        return DictCacheHelper.getMap("lf_db_driver").get(type);
    }

    private String toUrl(String type, String host, Integer port, String dbName) {
        return Optional.ofNullable(DictCacheHelper.getMap("lf_db_jdbc_url"))
                .map(jdbcUrl -> jdbcUrl.get(type))
                .filter(StringUtils::hasText)
                .map(jdbcUrl -> jdbcUrl
                        .replace("${host}", host)
                        .replace("${port}", port + "")
                        .replace("${db}", dbName))
                .orElse(null);
    }
}
