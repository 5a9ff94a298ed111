/*
 * Fills the shared `DBPool` on sync. It registers the application's own `DataSource` as "local",
 * an in-memory H2 database as "LFExchange", and then one pool per stored `LfDatabase` record keyed
 * by its id. Records whose type is elasticsearch are not pooled; they go into the inherited cache
 * under the "bravara:data:db" prefix instead. `destroy` clears that cache and then closes every
 * pool.
 */
package com.bravara.cloud.admin.plugins;

import com.bravara.cloud.admin.service.lf.ILfDatabase;
import com.bravara.cloud.data.jdbc.DBPool;
import com.bravara.cloud.domain.system.LfDatabase;
import com.bravara.cloud.plugin.IPlugin;
import com.bravara.cloud.plugin.annotation.Plugin;
import com.bravara.cloud.plugins.AbstractCachePlugin;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * 数据源连接池初始化插件
 */
@Plugin(value = "数据源连接池初始化", group = "系统")
public class DBPoolPlugin extends AbstractCachePlugin<LfDatabase> implements IPlugin {
    @Resource
    private ILfDatabase databaseService;

    @Resource
    private DataSource dataSource;

    public DBPoolPlugin(RedisTemplate redisTemplate) {
        // The prefix passed to `AbstractCachePlugin` is where the elasticsearch records put below
        // are kept in Redis.
        super(redisTemplate, "bravara:data:db");
    }

    @Override
    public boolean sync() {
        // Any exception from any step prints its trace and makes sync return false; pools created
        // before the failure stay registered in `DBPool`.
        try {
            // 添加本地数据源
            DBPool.getInstance().create("local", dataSource);
            // 添加 H2 内存数据源
            DBPool.getInstance().create("LFExchange",
                    "org.h2.Driver", "jdbc:h2:mem:lf", "", "");
            // 其他数据源
            databaseService.findAll().forEach(database -> {
                // The match is exact and case-sensitive, so a null or differently cased type takes
                // the JDBC branch.
                if ("elasticsearch".equals(database.getType())) {
                    super.put(database.getId(), database);
                } else {
                    DBPool.getInstance().create(database.getId(),
                            database.getDriver(), database.getUrl(), database.getUsername(), database.getPassword());
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void destroy() {
        // The cached records are cleared first, then every pool, including local and LFExchange,
        // is destroyed.
        super.destroy();
        DBPool.getInstance().destroyAll();
    }
}
