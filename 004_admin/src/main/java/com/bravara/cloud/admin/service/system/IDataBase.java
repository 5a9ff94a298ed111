package com.bravara.cloud.admin.service.system;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

/**
 * Access to database metadata (catalogs, tables, comments, columns) and to raw SQL. executeQuery
 * returns a raw List, so callers must know the row type. executeSql returns the affected-row
 * count. Database, table and column names are case sensitive, so callers must pass them in the
 * stored case.
 */
public interface IDataBase {
    /**
     * 获取本地表
     *
     * @return 返回本地表
     */
    List<String> getLocalTables();

    /**
     * 执行SQL查询
     *
     * @param sql 查询SQL
     * @return 查询结果
     */
    List executeQuery(String sql);

    /**
     * SQL自定义语法执行
     *
     * @param sql    SQL集合
     * @param params 参数,
     * @return 影响数量
     */
    int executeSql(String sql, Object... params);

    /**
     * 获得目录列表
     *
     * @return 数据库目录列表
     */
    List<String> getCatalogs();

    /**
     * 获得指定数据库下的所有表名
     *
     * @param dbname 指定数据库名称
     * @return 数据库下所有表
     */
    List<String> getTables(String dbname);

    /**
     * 表的注释
     *
     * @param dbname    指定数据库
     * @param tablename 指定表名
     * @return Map(tableName,tabForget)
     */
    Map<String, String> getTableForget(String dbname, String tablename);

    /**
     * 获得一张表的所有字段,返回结果为:<br>
     * 这些数据库名,表名,字段名大小写敏感
     *
     * @param dbCatalog dbCatalog
     * @param table     表名
     * @return Map(columnName,columnRemark)
     */
    Map<String, String> getTableColumnsName(String dbCatalog, String table);

    /**
     * 获得表的所有详细信息字段
     *
     * @param dbCatalog dbCatalog
     * @param table     指定表名
     * @param config    定义字段
     * @return 字段数据列表, 结构为</br>
     *         "TABLE_NAME","TABLE_SCHEMA","COLUMN_NAME","COLUMN_DEFAULT","IS_NULLABLE","DATA_TYPE",
     *         "EXTRA","DTD_identifier","COLUMN_COMMENT"
     */
    Map<String, Map<String, Object>> getTableColumnsFull(String dbCatalog, String table, ObjectNode config);
}
