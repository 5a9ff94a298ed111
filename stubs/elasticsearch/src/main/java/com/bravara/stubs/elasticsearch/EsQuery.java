/*
 * Part of the Elasticsearch REPLACEMENT (see EsServer): the query DSL, sort, _source filtering and aggregations,
 * evaluated over the stored documents without analysis. Queries: match_all, match_none, bool (must, filter, should,
 * must_not, minimum_should_match), term, terms, range (gt/gte/lt/lte and from/to/include_lower/include_upper), wildcard,
 * prefix, exists, ids. A field is a dotted path into the document (a ".keyword" suffix names the value itself);
 * arrays match when any element does; numbers and numeric strings compare as numbers, other values as strings.
 * Aggregations: terms (field, size, order by _count, _key or a metric), min, max, sum, avg, value_count, cardinality.
 */
package com.bravara.stubs.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.bravara.stubs.elasticsearch.EsServer.JSON;

final class EsQuery {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");

    private EsQuery() {
    }

    static boolean matches(JsonNode query, ObjectNode source, String id) {
        if (query == null || query.size() == 0) return true;
        // Only the first key of the query object is read, and any further keys are ignored;
        // Elasticsearch instead rejects an object that holds more than one query as malformed.
        String type = query.fieldNames().next();
        JsonNode body = query.get(type);
        switch (type) {
            case "match_all":
                return true;
            case "match_none":
                return false;
            case "bool":
                return bool(body, source, id);
            case "ids":
                for (JsonNode v : body.path("values")) if (v.asText().equals(id)) return true;
                return false;
            case "exists":
                return !values(source, body.path("field").asText()).isEmpty();
            case "term":
            case "terms":
            case "range":
            case "wildcard":
            case "prefix":
                String field = firstField(body);
                JsonNode spec = body.get(field);
                for (JsonNode value : values(source, field)) {
                    if (leaf(type, spec, value)) return true;
                }
                return false;
            default:
                throw new EsServer.EsException(400, "parsing_exception", "unknown query [" + type + "]", null);
        }
    }

    private static boolean bool(JsonNode body, ObjectNode source, String id) {
        for (JsonNode q : clauses(body, "must")) if (!matches(q, source, id)) return false;
        for (JsonNode q : clauses(body, "filter")) if (!matches(q, source, id)) return false;
        for (JsonNode q : clauses(body, "must_not")) if (matches(q, source, id)) return false;
        List<JsonNode> should = clauses(body, "should");
        int minimum = body.has("minimum_should_match") ? body.get("minimum_should_match").asInt()
                : should.isEmpty() || !clauses(body, "must").isEmpty() || !clauses(body, "filter").isEmpty() ? 0 : 1;
        int matched = 0;
        for (JsonNode q : should) if (matches(q, source, id)) matched++;
        return matched >= minimum;
    }

    private static List<JsonNode> clauses(JsonNode body, String occur) {
        List<JsonNode> out = new ArrayList<>();
        JsonNode c = body.get(occur);
        if (c != null && c.isArray()) c.forEach(out::add);
        else if (c != null && c.isObject()) out.add(c);
        return out;
    }

    private static boolean leaf(String type, JsonNode spec, JsonNode value) {
        switch (type) {
            case "term":
                return equal(value, spec.isObject() ? spec.get("value") : spec);
            case "terms":
                for (JsonNode t : spec) if (equal(value, t)) return true;
                return false;
            case "range":
                return range(spec, value);
            case "wildcard":
                JsonNode pattern = spec.isObject() ? (spec.has("wildcard") ? spec.get("wildcard") : spec.get("value")) : spec;
                return value.isValueNode() && value.asText().matches(globToRegex(pattern.asText()));
            default: // prefix
                return value.isValueNode() && value.asText().startsWith((spec.isObject() ? spec.get("value") : spec).asText());
        }
    }

    private static boolean range(JsonNode spec, JsonNode value) {
        JsonNode lower = spec.has("gte") ? spec.get("gte") : spec.has("gt") ? spec.get("gt") : spec.get("from");
        JsonNode upper = spec.has("lte") ? spec.get("lte") : spec.has("lt") ? spec.get("lt") : spec.get("to");
        boolean includeLower = spec.has("gte") || (!spec.has("gt") && spec.path("include_lower").asBoolean(true));
        boolean includeUpper = spec.has("lte") || (!spec.has("lt") && spec.path("include_upper").asBoolean(true));
        // Bounds are compared only as plain numbers or text. Date math such as "now-1d" and the
        // format and time_zone parameters are not applied, unlike Elasticsearch on date fields, so
        // a date bound works here only where its text sorts like the stored values.
        if (lower != null && !lower.isNull()) {
            int c = compare(value, lower);
            if (c < 0 || (c == 0 && !includeLower)) return false;
        }
        if (upper != null && !upper.isNull()) {
            int c = compare(value, upper);
            return c < 0 || (c == 0 && includeUpper);
        }
        return true;
    }

    /** The first key of a leaf query that names a field (not a parameter such as boost). */
    private static String firstField(JsonNode body) {
        Iterator<String> names = body.fieldNames();
        while (names.hasNext()) {
            String name = names.next();
            if (!name.equals("boost") && !name.equals("_name")) return name;
        }
        throw new EsServer.EsException(400, "parsing_exception", "query has no field", null);
    }

    // ---- values ----

    /** The scalar values at a dotted path; keys that themselves hold dots (zipkin's "http.path" tags) are followed. */
    static List<JsonNode> values(JsonNode source, String path) {
        List<JsonNode> out = new ArrayList<>();
        collect(source, path, out);
        if (out.isEmpty() && path.endsWith(".keyword")) collect(source, path.substring(0, path.length() - 8), out);
        return out;
    }

    private static void collect(JsonNode node, String path, List<JsonNode> out) {
        if (node == null || node.isNull() || node.isMissingNode()) return;
        if (node.isArray()) {
            for (JsonNode e : node) collect(e, path, out);
        } else if (path.isEmpty()) {
            out.add(node);
        } else if (node.isObject()) {
            Iterator<String> names = node.fieldNames();
            while (names.hasNext()) {
                String key = names.next();
                if (path.equals(key)) collect(node.get(key), "", out);
                else if (path.startsWith(key + ".")) collect(node.get(key), path.substring(key.length() + 1), out);
            }
        }
    }

    static BigDecimal number(JsonNode v) {
        if (v == null) return null;
        if (v.isNumber()) return v.decimalValue();
        return v.isTextual() && NUMBER.matcher(v.asText()).matches() ? new BigDecimal(v.asText()) : null;
    }

    static boolean equal(JsonNode a, JsonNode b) {
        if (a == null || b == null || !a.isValueNode() || !b.isValueNode()) return false;
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y) == 0;
        if (a.isBoolean() || b.isBoolean()) return a.asText().equalsIgnoreCase(b.asText());
        return a.asText().equals(b.asText());
    }

    static int compare(JsonNode a, JsonNode b) {
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        return a.asText().compareTo(b.asText());
    }

    /** A total order for sorting: numbers (and numeric strings) first, by value, then the other values as strings. */
    static int sortCompare(JsonNode a, JsonNode b) {
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.asText().compareTo(b.asText());
    }

    static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
        return "(?s)" + regex;
    }

    // ---- sort and _source ----

    /** A comparator for a sort spec; the field names of the sort are added to fieldsOut (_score and _doc keep the order). */
    static Comparator<EsServer.Doc> sorter(JsonNode sort, List<String> fieldsOut) {
        Comparator<EsServer.Doc> comparator = (a, b) -> 0;
        for (JsonNode spec : sort.isArray() ? sort : JSON.createArrayNode().add(sort)) {
            String field;
            String order;
            if (spec.isTextual()) {
                field = spec.asText();
                order = field.equals("_score") ? "desc" : "asc";
            } else {
                field = spec.fieldNames().next();
                JsonNode o = spec.get(field);
                order = o.isObject() ? o.path("order").asText("asc") : o.asText();
            }
            if (field.equals("_score") || field.equals("_doc")) continue;
            fieldsOut.add(field);
            boolean descending = order.equalsIgnoreCase("desc");
            comparator = comparator.thenComparing((a, b) -> compareField(a.source, b.source, field, descending));
        }
        return comparator;
    }

    /** Missing values sort last either way, as Elasticsearch's default "_last". */
    static int compareField(JsonNode a, JsonNode b, String field, boolean descending) {
        List<JsonNode> x = values(a, field), y = values(b, field);
        if (x.isEmpty() || y.isEmpty()) return Boolean.compare(x.isEmpty(), y.isEmpty());
        // Only the first element of an array takes part in the sort. Elasticsearch by default
        // sorts an array field by its lowest value ascending and its highest value descending.
        int c = sortCompare(x.get(0), y.get(0));
        return descending ? -c : c;
    }

    /** The _source, or only the paths its "includes" name (a string, a list, or {"includes": [...], "excludes": [...]}). */
    static JsonNode filterSource(ObjectNode source, JsonNode spec) {
        if (spec == null || spec.isBoolean()) return source;
        List<String> includes = new ArrayList<>(), excludes = new ArrayList<>();
        if (spec.isTextual()) includes.add(spec.asText());
        else if (spec.isArray()) spec.forEach(s -> includes.add(s.asText()));
        else {
            spec.path("includes").forEach(s -> includes.add(s.asText()));
            spec.path("excludes").forEach(s -> excludes.add(s.asText()));
        }
        ObjectNode out = includes.isEmpty() ? source.deepCopy() : project(source, "", includes);
        // An exclude removes only a top-level key with exactly that name, so "a.b" aimed at a
        // nested field, or a pattern such as "a*", leaves the copy unchanged; Elasticsearch
        // applies dotted and wildcard excludes too.
        for (String path : excludes) out.remove(path);
        return out;
    }

    /** Copies the parts of the object that lie on or under one of the paths, keeping their nesting. */
    static ObjectNode project(JsonNode object, String prefix, List<String> paths) {
        ObjectNode out = JSON.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            String path = prefix + f.getKey();
            boolean whole = false, below = false;
            for (String p : paths) {
                whole |= path.equals(p) || path.startsWith(p + ".") || path.matches(globToRegex(p));
                below |= p.startsWith(path + ".");
            }
            if (whole) out.set(f.getKey(), f.getValue());
            else if (below && f.getValue().isObject()) out.set(f.getKey(), project(f.getValue(), path + ".", paths));
        }
        return out;
    }

    // ---- aggregations ----

    static ObjectNode aggregate(JsonNode aggs, List<ObjectNode> docs, boolean typedKeys) {
        ObjectNode out = JSON.createObjectNode();
        Iterator<Map.Entry<String, JsonNode>> named = aggs.fields();
        while (named.hasNext()) {
            Map.Entry<String, JsonNode> agg = named.next();
            JsonNode spec = agg.getValue();
            JsonNode subAggs = spec.has("aggs") ? spec.get("aggs") : spec.get("aggregations");
            String type = null;
            for (Iterator<String> it = spec.fieldNames(); it.hasNext(); ) {
                String name = it.next();
                if (!name.equals("aggs") && !name.equals("aggregations") && !name.equals("meta")) type = name;
            }
            if (type == null) throw new EsServer.EsException(400, "parsing_exception", "aggregation [" + agg.getKey() + "] has no type", null);
            JsonNode body = spec.get(type);
            ObjectNode result;
            String typedName;
            if (type.equals("terms")) {
                result = terms(body, subAggs, docs, typedKeys);
                typedName = result.remove("_keyType").asText();
            } else {
                List<BigDecimal> numbers = new ArrayList<>();
                List<JsonNode> all = new ArrayList<>();
                for (ObjectNode doc : docs) {
                    for (JsonNode v : values(doc, body.path("field").asText())) {
                        all.add(v);
                        BigDecimal n = number(v);
                        if (n != null) numbers.add(n);
                    }
                }
                result = JSON.createObjectNode();
                typedName = type;
                switch (type) {
                    case "min":
                        putValue(result, numbers.stream().min(BigDecimal::compareTo).orElse(null));
                        break;
                    case "max":
                        putValue(result, numbers.stream().max(BigDecimal::compareTo).orElse(null));
                        break;
                    case "sum":
                        putValue(result, numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                        break;
                    case "avg":
                        putValue(result, numbers.isEmpty() ? null : numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add)
                                .divide(BigDecimal.valueOf(numbers.size()), java.math.MathContext.DECIMAL64));
                        break;
                    case "value_count":
                        result.put("value", all.size());
                        break;
                    case "cardinality":
                        Set<String> distinct = new HashSet<>();
                        all.forEach(v -> distinct.add(v.asText()));
                        // Distinct values are counted exactly, by their text, whereas
                        // Elasticsearch's cardinality gives an approximate count once values pass
                        // its precision threshold.
                        result.put("value", distinct.size());
                        break;
                    default:
                        throw new EsServer.EsException(400, "parsing_exception", "unknown aggregation type [" + type + "]", null);
                }
            }
            out.set(typedKeys ? typedName + "#" + agg.getKey() : agg.getKey(), result);
        }
        return out;
    }

    private static void putValue(ObjectNode result, BigDecimal value) {
        if (value == null) result.putNull("value");
        else result.put("value", value.doubleValue());
    }

    private static ObjectNode terms(JsonNode body, JsonNode subAggs, List<ObjectNode> docs, boolean typedKeys) {
        String field = body.path("field").asText();
        Map<String, JsonNode> keys = new LinkedHashMap<>();
        Map<String, List<ObjectNode>> groups = new LinkedHashMap<>();
        boolean numeric = true, integral = true;
        for (ObjectNode doc : docs) {
            Set<String> seen = new HashSet<>();
            for (JsonNode v : values(doc, field)) {
                if (!v.isValueNode() || !seen.add(v.asText())) continue;
                numeric &= v.isNumber();
                integral &= v.isIntegralNumber();
                keys.putIfAbsent(v.asText(), v);
                groups.computeIfAbsent(v.asText(), k -> new ArrayList<>()).add(doc);
            }
        }
        List<ObjectNode> buckets = new ArrayList<>();
        for (Map.Entry<String, List<ObjectNode>> g : groups.entrySet()) {
            ObjectNode bucket = JSON.createObjectNode();
            bucket.set("key", keys.get(g.getKey()));
            bucket.put("doc_count", g.getValue().size());
            if (subAggs != null) bucket.setAll(aggregate(subAggs, g.getValue(), typedKeys));
            buckets.add(bucket);
        }
        Comparator<ObjectNode> order = null;
        JsonNode orders = body.has("order") ? body.get("order") : JSON.createObjectNode().put("_count", "desc");
        for (JsonNode o : orders.isArray() ? orders : JSON.createArrayNode().add(orders)) {
            for (Iterator<Map.Entry<String, JsonNode>> it = o.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                boolean desc = e.getValue().asText().equalsIgnoreCase("desc");
                String by = e.getKey();
                Comparator<ObjectNode> c = (a, b) -> {
                    JsonNode x = by.equals("_count") ? a.get("doc_count") : by.equals("_key") || by.equals("_term") ? a.get("key") : metric(a, by);
                    JsonNode y = by.equals("_count") ? b.get("doc_count") : by.equals("_key") || by.equals("_term") ? b.get("key") : metric(b, by);
                    int r = x.isNull() || y.isNull() ? Boolean.compare(x.isNull(), y.isNull()) : sortCompare(x, y);
                    return desc && !(x.isNull() || y.isNull()) ? -r : r;
                };
                order = order == null ? c : order.thenComparing(c);
            }
        }
        buckets.sort(order.thenComparing((a, b) -> sortCompare(a.get("key"), b.get("key"))));
        int size = body.path("size").asInt(10);
        ObjectNode result = JSON.createObjectNode().put("doc_count_error_upper_bound", 0);
        long others = 0;
        for (int i = size; i < buckets.size(); i++) others += buckets.get(i).get("doc_count").asLong();
        result.put("sum_other_doc_count", others);
        ArrayNode list = result.putArray("buckets");
        buckets.stream().limit(size).forEach(list::add);
        return result.put("_keyType", numeric && !keys.isEmpty() ? (integral ? "lterms" : "dterms") : "sterms");
    }

    /** A bucket's metric sub-aggregation value, by its name (with or without a typed_keys prefix). */
    private static JsonNode metric(ObjectNode bucket, String name) {
        for (Iterator<Map.Entry<String, JsonNode>> it = bucket.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if ((e.getKey().equals(name) || e.getKey().endsWith("#" + name)) && e.getValue().has("value")) return e.getValue().get("value");
        }
        return JSON.getNodeFactory().nullNode();
    }
}
