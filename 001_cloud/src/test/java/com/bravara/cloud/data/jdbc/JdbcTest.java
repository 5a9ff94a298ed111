/*
 * Exercises a named connection pool and the query helpers against a live database, then the SQL
 * placeholder merge and the row renderers. The first test creates a pool and builds a scratch
 * table through JdbcTemplate. It reads the table back through JdbcTemplateKit and DBKit, then
 * drops the table and destroys the pool. The second test needs no database.
 */
package com.bravara.cloud.data.jdbc;

import com.bravara.cloud.data.jdbc.model.Record;
import com.bravara.cloud.data.jdbc.model.Records;
import com.bravara.cloud.kit.json.JSON;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * DBPool, JdbcTemplateKit, DBKit and DataTransform on MariaDB.
 */
class JdbcTest {
    private static final String DRIVER = "com.mysql.cj.jdbc.Driver";
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/bravara?useSSL=false&serverTimezone=UTC&allowPublicKeyRetrieval=true";

    @Test
    void poolsAndQueryKits() {
        DBPool pool = DBPool.getInstance();
        // test opens a connection with the given settings and reports success; bad credentials
        // throw instead of returning false.
        assertThat(pool.test(DRIVER, URL, "bravara", "bravara")).isTrue();
        assertThatThrownBy(() -> pool.test(DRIVER, URL, "bravara", "wrong")).hasMessageStartingWith("SQL 异常");

        pool.create("test-jdbc", DRIVER, URL, "bravara", "bravara");
        // Same name with unreachable settings; the queries below only work if this call left the
        // first pool in place.
        pool.create("test-jdbc", DRIVER, "jdbc:mysql://127.0.0.1:1/none", "x", "x");
        assertThat(pool.has("test-jdbc")).isTrue();
        // An unknown pool name gives null, not an exception.
        assertThat(pool.getConnection("missing")).isNull();
        DataSource dataSource = pool.getDataSource("test-jdbc");

        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.execute("drop table if exists t_jdbc");
        jdbcTemplate.execute("create table t_jdbc (id bigint, name varchar(20), active tinyint(1))");
        jdbcTemplate.update("insert into t_jdbc values (1, 'a', 1), (2, 'b', 0)");

        JdbcTemplateKit kit = new JdbcTemplateKit(jdbcTemplate);
        Records records = kit.list("select * from t_jdbc where id > ? order by id", 0);
        assertThat(records).hasSize(2);
        Record first = records.get(0);
        assertThat(first.getString("name")).isEqualTo("a");
        // active is tinyint(1), and 1 and 0 read back as true and false.
        assertThat(first.getBoolean("active")).isTrue();
        assertThat(records.get(1).getBoolean("active")).isFalse();
        assertThat(first.getLong("id")).isEqualTo(1L);
        assertThat(kit.get("select count(*) as total from t_jdbc").getLong("total")).isEqualTo(2L);
        // No matching row gives null, not an empty record.
        assertThat(kit.get("select * from t_jdbc where id = ?", 99)).isNull();

        assertThat(new DBKit(dataSource).listToMap("select name from t_jdbc order by id"))
                .extracting(row -> row.get("name")).containsExactly("a", "b");
        jdbcTemplate.execute("drop table t_jdbc");
        pool.destroy("test-jdbc");
        // destroy removes the name and closes the pool behind the DataSource taken earlier.
        assertThat(pool.has("test-jdbc")).isFalse();
        assertThatThrownBy(dataSource::getConnection).isInstanceOf(SQLException.class);   // the pool is closed
    }

    @Test
    void mergeSqlAndRenderRows() {
        Map<String, String> params = new HashMap<>();
        params.put("code", "a");
        params.put("size", "2");
        String sql = "select * from t where code='${code}' limit ${size}";
        // Each ${key} is replaced by its value as text: code=a and size=2 give code='a' limit 2.
        assertThat(DataTransform.mergeSql(sql, params)).isEqualTo("select * from t where code='a' limit 2");
        assertThat(DataTransform.mergeSql(sql, null)).isEqualTo(sql);
        // A key mapped to null leaves its placeholder as written.
        assertThat(DataTransform.mergeSql("a=${x}", Collections.singletonMap("x", null))).isEqualTo("a=${x}");

        Map<String, Object> row1 = new LinkedHashMap<>();
        row1.put("id", 1);
        row1.put("name", "<b>");
        Map<String, Object> row2 = new LinkedHashMap<>();
        row2.put("id", 2);
        row2.put("name", null);
        List<Map<String, Object>> rows = Arrays.asList(row1, row2);

        // Header cells come from the first row's keys in insertion order; < and > are escaped, and
        // a null value gives an empty cell.
        assertThat(DataTransform.toHTML(rows)).isEqualTo("<table><thead><tr><th>id</th><th>name</th></tr></thead><tbody>"
                + "<tr><td>1</td><td>&lt;b&gt;</td></tr><tr><td>2</td><td></td></tr></tbody></table>");
        // The JSON output keeps the raw text of the value.
        assertThat(JSON.read(DataTransform.toJSON(rows)).get(0).get("name").asText()).isEqualTo("<b>");
        // In the XML only < is written as an entity.
        assertThat(DataTransform.toXML(rows)).startsWith("<rows>").contains("<id>1</id><name>&lt;b></name>");
    }
}
