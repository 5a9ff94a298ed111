/*
 * Reports which database the JDBC connection is on, via the SQL database() function, under
 * different @DataSource keys so each result shows where an annotation sent the call. The report
 * methods call database() on this same object, so the query runs inside the annotated method's own
 * scope.
 */
package com.bravara.cloud.testapp.service;

import com.bravara.cloud.config.datasource.dynamic.DataSource;

import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Names the database each call reaches through the routing dataSource.
 */
@Component
public class DatabaseProbe {
    @Resource
    private JdbcTemplate jdbcTemplate;

    public String database() {
        return jdbcTemplate.queryForObject("select database()", String.class);
    }

    @DataSource("report")
    public String reportDatabase() {
        return database();
    }

    @DataSource("report")
    public String reportAround(Supplier<String> inner) {
        // The supplier runs first, so the returned name shows the database in use after the
        // supplier's own calls have ended.
        inner.get();
        return database();
    }

    @DataSource("report")
    @Transactional(readOnly = true)
    public String reportReadOnly() {
        return database();
    }

    @DataSource("unknown")
    public String unknownDatabase() {
        return database();
    }
}
