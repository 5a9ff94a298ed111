/*
 * Static helpers that build query SQL by text substitution and render lists of column maps as HTML
 * tables, JSON or XML.
 */
package com.bravara.cloud.data.jdbc;

import com.bravara.cloud.kit.json.JSON;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.springframework.web.util.HtmlUtils;

/**
 * 数据转换: SQL 参数合并, 结果集转 HTML/JSON/XML
 */
public class DataTransform {
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    /**
     * 合并参数: ${name} 替换为 params 中 name 的值; params 为 null 或无此名时保留原文
     * <p>
     * e.g. "select * from t where code='${code}'" with code=a gives "select * from t where code='a'"
     */
    public static String mergeSql(String sql, Map<String, String> params) {
        String result = sql;
        if (Objects.nonNull(params)) {
            // Entries apply in the map's iteration order, so a value that itself contains ${other}
            // may or may not be replaced, depending on that order.
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value is skipped, which leaves its placeholder in the SQL.
                if (Objects.nonNull(param.getValue())) {
                    result = result.replace("${" + param.getKey() + "}", param.getValue());
                }
            }
        }
        return result;
    }

    /**
     * 表格: 首行的列名为表头, 每行一个 tr
     */
    public static String toHTML(List<Map<String, Object>> data) {
        StringBuilder html = new StringBuilder("<table><thead><tr>");
        // Empty data still yields a table, with an empty header row and an empty body.
        if (!data.isEmpty()) {
            // Only the first row's columns form the header, while cells follow each row's own
            // values() order, so rows with other columns or another order do not line up.
            data.get(0).keySet().forEach(column -> html.append("<th>").append(HtmlUtils.htmlEscape(column)).append("</th>"));
        }
        html.append("</tr></thead><tbody>");
        data.forEach(row -> {
            html.append("<tr>");
            row.values().forEach(value -> html.append("<td>")
                    .append(Objects.isNull(value) ? "" : HtmlUtils.htmlEscape(value.toString())).append("</td>"));
            html.append("</tr>");
        });
        return html.append("</tbody></table>").toString();
    }

    public static String toJSON(List<Map<String, Object>> data) {
        return JSON.obj2json(data);
    }

    /**
     * e.g. {@code <rows><item><id>1</id></item></rows>}
     */
    @SneakyThrows
    public static String toXML(List<Map<String, Object>> data) {
        // @SneakyThrows lets the mapper's checked exception pass without being declared; each row
        // becomes a repeated element under the rows root.
        return XML_MAPPER.writer().withRootName("rows").writeValueAsString(data);
    }
}
