/*
 * Runs raw SQL against a given DataSource through its own JdbcTemplate.
 */
package com.bravara.cloud.data.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据源查询
 */
public class DBKit {
    private final JdbcTemplate jdbcTemplate;

    public DBKit(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 执行查询, 每行为 列名->值
     */
    public List<Map<String, Object>> listToMap(String sql) {
        // Takes no bind parameters, so the SQL runs exactly as given; a query with no rows gives
        // an empty list.
        return jdbcTemplate.queryForList(sql);
    }
}
