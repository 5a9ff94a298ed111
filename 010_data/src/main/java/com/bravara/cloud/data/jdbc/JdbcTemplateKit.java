/*
 * Wraps a JdbcTemplate so that query rows come back as Records instead of raw column maps.
 */
package com.bravara.cloud.data.jdbc;

import com.bravara.cloud.data.jdbc.model.Record;
import com.bravara.cloud.data.jdbc.model.Records;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JdbcTemplate 查询, 结果为 Record
 */
public class JdbcTemplateKit {
    private final JdbcTemplate jdbcTemplate;

    public JdbcTemplateKit(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 查询列表, args 依次绑定 ? 参数
     */
    public Records list(String sql, Object... args) {
        return new Records(jdbcTemplate.queryForList(sql, args));
    }

    /**
     * 查询一行, 无结果时为 null
     */
    public Record get(String sql, Object... args) {
        Records records = list(sql, args);
        // The whole result is fetched before the first row is taken, so a query without a limit
        // reads every row and ignores all but the first.
        return records.isEmpty() ? null : records.get(0);
    }
}
