package com.bravara.cloud.data.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;

/**
 * 连接池
 */
public class DBPool {
    // 交换数据的标志
    public final static String EXCHANGE_NAME = "LFExchange";
    /**
     * Pools are kept by name in one static map, so every instance sees the same entries.
     */
    private static final Map<String, DataSource> DB_MAP = Collections.synchronizedMap(new HashMap<>());
    /**
     * volatile lets the double-checked lock below publish a fully built instance to other threads.
     */
    private static volatile DBPool instance;

    /**
     * 获取连接池对象实例
     */
    public static DBPool getInstance() {
        if (instance == null) {
            synchronized (DBPool.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new DBPool();
                }
            }
        }
        return instance;
    }

    /**
     * 获取连接
     *
     * @param name 连接池名称
     */
    public Connection getConnection(String name) {
        // Returns null when no pool is registered under the name; a failed borrow becomes an
        // unchecked exception that carries only the cause's message.
        return Optional.ofNullable(DB_MAP.get(name)).map(pool -> {
            try {
                return pool.getConnection();
            } catch (SQLException e) {
                throw new RuntimeException("SQL 异常: " + e.getMessage());
            }
        }).orElse(null);
    }

    /**
     * 测试可用性
     *
     * @param driver   驱动类型
     * @param url      数据库连接
     * @param username 用户名
     * @param password 密码
     * @return boolean
     */
    public boolean test(String driver, String url, String username, String password) {
        DataSource dataSource = DataSourceBuilder.create().driverClassName(driver).url(url).username
                (username).password(password).build();
        try {
            // Oracle needs a FROM clause, hence DUAL; the match is a case-sensitive substring test
            // on the driver class name.
            String sql = driver.contains("oracle") ? "SELECT 1 FROM DUAL" : "SELECT 1";
            // execute() is true when the first result is a result set, so a working probe returns
            // true; a failure throws rather than returning false.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(sql)) {
                return statement.execute();
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL 异常: " + e.getMessage());
        } finally {
            closeDataSource(dataSource);
        }
    }

    private static void closeDataSource(DataSource dataSource) {
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception ignored) {
                // closing the probe pool is best effort
            }
        }
    }

    /**
     * 创建数据库连接池
     *
     * @param name     连接池名称
     * @param driver   驱动类型
     * @param url      数据库连接
     * @param username 用户名
     * @param password 密码
     * @return DBPool
     */
    public DBPool create(String name, String driver, String url, String username, String password) {
        // The first registration under a name wins; later calls with the same name keep the
        // existing pool and ignore the new settings.
        synchronized (DB_MAP) {
            if (!DB_MAP.containsKey(name)) {
                DB_MAP.put(name, DataSourceBuilder.create().driverClassName(driver).url(url)
                        .username(username)
                        .password(password)
                        .build());
            }
        }
        return this;
    }

    /**
     * 创建数据库连接池
     *
     * @param name       连接池名称
     * @param dataSource 数据源
     * @return DBPool
     */
    public DBPool create(String name, DataSource dataSource) {
        // Unlike the other overload, this replaces any pool already held under the name.
        DB_MAP.put(name, dataSource);
        return this;
    }

    /**
     * 获取数据源
     */
    public DataSource getDataSource(String name) {
        return DB_MAP.get(name);
    }

    /**
     * 获取交换数据源
     */
    public DataSource getLFExchangeDataSource() {
        return DB_MAP.get(EXCHANGE_NAME);
    }

    /**
     * 查询连接
     *
     * @param name 连接池名称
     * @return boolean
     */
    public boolean has(String name) {
        return DB_MAP.containsKey(name);
    }

    /**
     * 销毁数据库连接池
     *
     * @param name 连接池名称
     */
    public void destroy(String name) {
        // The removed DataSource is closed, so its connections are released.
        closeDataSource(DB_MAP.remove(name));
    }

    /**
     * 销毁所有数据库
     */
    public void destroyAll() {
        DB_MAP.values().forEach(DBPool::closeDataSource);
        DB_MAP.clear();
    }

    /**
     * 活动连接数量
     */
    public int size() {
        // Counts registered pools, not open connections.
        return DB_MAP.size();
    }

}
