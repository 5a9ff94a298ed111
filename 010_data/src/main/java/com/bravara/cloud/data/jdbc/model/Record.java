/*
 * Wraps one row's column map and reads columns as String, Boolean or Long, returning null when a
 * column is missing or null.
 */
package com.bravara.cloud.data.jdbc.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Titile: Record<br>
 * Description: 一行数据, 列名到值<br>
 */
public class Record implements Serializable {
    private static final long serialVersionUID = 3547319624783502291L;
    private final Map<String, Object> columns;

    public Record(Map<String, Object> columns) {
        this.columns = columns;
    }

    public String getString(String column) {
        Object value = columns.get(column);
        return Objects.isNull(value) ? null : value.toString();
    }

    /**
     * Numbers count as true when not 0, e.g. a MySQL tinyint(1).
     */
    public Boolean getBoolean(String column) {
        Object value = columns.get(column);
        if (value instanceof Number) {
            // e.g. 2 gives true and 0 gives false; a Double 0.5 truncates to 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        // Non-number values go through Boolean.valueOf, so only the text "true", in any case,
        // gives true.
        return Objects.isNull(value) ? null : (value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString()));
    }

    public Long getLong(String column) {
        Object value = columns.get(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Numbers are truncated, e.g. 3.9 gives 3; a non-numeric string such as "abc" throws
        // NumberFormatException.
        return Objects.isNull(value) ? null : Long.valueOf(value.toString());
    }
}
