package com.bravara.cloud.orm.jdbc;

import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.util.StringUtils;

/**
 * Description: 数据库连接池
 */
public class DBPool {
    public static final String EXCHANGE_NAME = "LFExchange"; // 默认交易所
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static DBPool instance; // 私有静态实例
    /**
     * Maps a caller-chosen key to its data source.
     */
    private Map<String, DataSource> dbMap = Maps.newHashMap(); //存放不同的数据库链接

    /**
     * 获取私有实例
     *
     * @return DBPool实例
     */
    public static synchronized DBPool getInstance() {
        // StringUtils.isEmpty(Object) is true for null, so this works as a null check.
        if (StringUtils.isEmpty(instance)) {
            instance = new DBPool();
        }
        return instance;
    }

    /**
     * 测试链接
     *
     * @param driver   Java 虚拟机装载给定名称驱动类 "com.mysql.jdbc.Driver"
     * @param url      JDBC URL "jdbc:mysql://localhost:3306/test?useSSL=false"
     * @param username 用户名
     * @param password 密码
     * @return 是否测试成功
     */
    public boolean test(String driver, String url, String username, String password) {
        // Builds a throwaway data source that is never put into dbMap.
        DataSource dataSource = DataSourceBuilder.create()
                .driverClassName(driver)
                .url(url)
                .username(username)
                .password(password)
                .build();

        // Oracle needs FROM DUAL. The check reads the driver class name, e.g.
        // "oracle.jdbc.OracleDriver".
        String sql = driver.contains("oracle") ? "SELECT 1 FROM DUAL" : "SELECT 1";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // execute returns true because SELECT 1 yields a result set. A failed connection
            // throws rather than returning false, and the exception carries only the SQL message.
            return statement.execute();
        } catch (SQLException e) {
            throw new RuntimeException("SQL 异常: " + e.getMessage());
        } finally {
            closeQuietly(dataSource);
        }
    }

    private static void closeQuietly(DataSource dataSource) {
        if (dataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) dataSource).close();
            } catch (Exception ignored) {
                // 关闭失败时忽略
            }
        }
    }

    /**
     * 通过JDBC URL创建新的数据源，并存放在缓存中
     *
     * @param key      缓存key
     * @param driver   Java 虚拟机装载给定名称驱动类 "com.mysql.jdbc.Driver"
     * @param url      JDBC URL "jdbc:mysql://localhost:3306/test?useSSL=false"
     * @param username 用户名
     * @param password 密码
     * @return DBPool实例
     */
    public DBPool create(String key, String driver, String url, String username, String password) {
        // An existing key keeps its first data source. New settings for that key are ignored,
        // unlike create(key, dataSource), which overwrites.
        if (!dbMap.containsKey(key)) {
            dbMap.put(key, DataSourceBuilder.create()
                    .driverClassName(driver)
                    .url(url)
                    .username(username)
                    .password(password)
                    .build());
        }

        return this;
    }

    /**
     * 将dataSource存在缓存中
     *
     * @param key        缓存key
     * @param dataSource 数据源
     * @return DBPool实例
     */
    public DBPool create(String key, DataSource dataSource) {
        dbMap.put(key, dataSource);
        return this;
    }

    /**
     * 通过key获取DataSource
     *
     * @param key 缓存key
     * @return DataSource
     */
    public DataSource getDataSource(String key) {
        return dbMap.get(key);
    }

    /**
     * Returns null until a data source is registered under EXCHANGE_NAME.
     */
    public DataSource getLFExchangeDataSource() {
        return dbMap.get(EXCHANGE_NAME);
    }

    /**
     * 通过key获取连接
     *
     * @param key 缓存key
     * @return 数据库连接
     */
    public Connection getConnection(String key) {
        DataSource pool = dbMap.get(key);
        // An unknown key gives null instead of an exception.
        if (pool == null) {
            return null;
        }

        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new RuntimeException("SQL 异常: " + e.getMessage());
        }
    }

    /**
     * 通过key删除缓存中指定的DataSource
     *
     * @param key 缓存key
     */
    public void destroy(String key) {
        // The removed data source is closed, so its connections are released.
        if (dbMap.containsKey(key)) {
            closeQuietly(dbMap.remove(key));
        }
    }

    /**
     * 删除所有DataSource
     */
    public void destroyAll() {
        dbMap.values().forEach(DBPool::closeQuietly);
        dbMap.clear();
    }

    /**
     * 获取DataSource大小
     *
     * @return DataSource大小
     */
    public int size() {
        return dbMap.size();
    }
}
