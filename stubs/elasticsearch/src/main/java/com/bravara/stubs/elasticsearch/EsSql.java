/*
 * Part of the Elasticsearch REPLACEMENT (see EsServer): the /_sql endpoint, for the subset of the elasticsearch-sql
 * plugin's dialect that monitor and admin send, computed from the stored documents and answered in search-response
 * form. The SQL comes as the request body (or ?sql=).
 *   SELECT * | item [AS alias], ...  FROM index[,index] (names and patterns such as zipkin:span-*)
 *   [WHERE cond] [GROUP BY name, ...] [ORDER BY field [ASC|DESC], ...] [LIMIT [offset,] size]
 * item: a field path (localEndpoint.serviceName), arithmetic (+ - * / and parentheses) on fields and numbers,
 * DATE_FORMAT(expr, 'java pattern' [, 'zone']) on epoch milliseconds (zone UTC unless given), COUNT(*),
 * COUNT([DISTINCT] expr), SUM, MIN, MAX, AVG. cond: AND, OR, NOT, parentheses, = != <> > >= < <= (numbers and numeric
 * strings compare as numbers), [NOT] LIKE ('%' and '_'), [NOT] IN (...), [NOT] BETWEEN a AND b, IS [NOT] NULL;
 * a ".keyword" suffix names the value itself; "_q='apiId=x'" is a plain field test (zipkin's _q array).
 * Answers: without aggregates, hits.hits[]._source (the selected fields, nested as stored; default LIMIT 200, ES-style
 * total in hits.total); with aggregates and no GROUP BY, aggregations.<name>.value; with GROUP BY,
 * aggregations.<group>.buckets[] of {key, doc_count} (doc_count descending, then key), nested for each further group
 * name, with the aggregates inside each innermost bucket; LIMIT caps the buckets (default 200). A group name is a
 * select alias or a field. An aggregate without an alias is named by its text, e.g. "COUNT(*)".
 */
package com.bravara.stubs.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import static com.bravara.stubs.elasticsearch.EsServer.JSON;

final class EsSql {
    private static final Set<String> AGGREGATES = new HashSet<>(java.util.Arrays.asList("count", "sum", "min", "max", "avg"));
    private static final Set<String> RESERVED = new HashSet<>(java.util.Arrays.asList("from", "where", "group", "order", "limit"));
    private final EsServer server;
    private String sql;
    private int pos;

    interface Expr {
        List<JsonNode> eval(ObjectNode doc);
    }

    interface Cond {
        boolean test(ObjectNode doc);
    }

    static class Item {
        Expr expr;
        String text, alias, field, aggregate;
        boolean distinct;

        String name() {
            return alias != null ? alias : aggregate != null ? aggregate.toUpperCase() + text.substring(aggregate.length()) : text;
        }
    }

    EsSql(EsServer server) {
        this.server = server;
    }

    ObjectNode execute(String statement) {
        sql = statement.trim();
        if (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1);
        pos = 0;
        expectKeyword("select");
        List<Item> items = new ArrayList<>();
        boolean star = false;
        do {
            if (symbol("*")) star = true;
            else items.add(item());
        } while (symbol(","));
        expectKeyword("from");
        String indexExpr = raw();
        Cond where = keyword("where") ? or() : doc -> true;
        List<String> groupBy = new ArrayList<>();
        if (keyword("group")) {
            expectKeyword("by");
            do groupBy.add(identifier()); while (symbol(","));
        }
        List<Object[]> orderBy = new ArrayList<>();
        if (keyword("order")) {
            expectKeyword("by");
            do {
                String field = identifier();
                boolean desc = keyword("desc");
                if (!desc) keyword("asc");
                orderBy.add(new Object[]{field, desc});
            } while (symbol(","));
        }
        int offset = 0, limit = 200;
        if (keyword("limit")) {
            limit = integer();
            if (symbol(",")) {
                offset = limit;
                limit = integer();
            }
        }
        skipWs();
        if (pos < sql.length()) throw error("unexpected text at " + pos + ": " + sql.substring(pos));

        List<EsServer.Index> targets = server.resolve(indexExpr, new HashMap<>());
        List<EsServer.Doc> docs = new ArrayList<>();
        for (EsServer.Index index : targets) {
            for (EsServer.Doc doc : index.docs.values()) if (where.test(doc.source)) docs.add(doc);
        }
        boolean aggregating = !groupBy.isEmpty() || items.stream().anyMatch(i -> i.aggregate != null);
        if (aggregating) {
            List<ObjectNode> sources = new ArrayList<>();
            docs.forEach(d -> sources.add(d.source));
            ObjectNode response = EsServer.response(targets.size(), docs.size(), JSON.createArrayNode(), false);
            response.set("aggregations", groupBy.isEmpty() ? metrics(items, sources) : groups(groupBy, 0, items, sources, limit));
            return response;
        }
        if (!orderBy.isEmpty()) {
            Comparator<EsServer.Doc> order = (a, b) -> 0;
            for (Object[] o : orderBy) {
                order = order.thenComparing((a, b) -> EsQuery.compareField(a.source, b.source, (String) o[0], (Boolean) o[1]));
            }
            docs.sort(order);
        }
        ArrayNode hits = JSON.createArrayNode();
        List<String> fields = new ArrayList<>();
        items.stream().filter(i -> i.field != null).forEach(i -> fields.add(i.field));
        for (EsServer.Doc doc : docs.subList(Math.min(offset, docs.size()), Math.min(offset + limit, docs.size()))) {
            ObjectNode source = star ? EsServer.stored(doc).deepCopy() : EsQuery.project(EsServer.stored(doc), "", fields);
            for (Item i : items) {
                if (i.field != null) continue;
                List<JsonNode> v = i.expr.eval(doc.source);
                source.set(i.name(), v.isEmpty() ? JSON.getNodeFactory().nullNode() : v.get(0));
            }
            ObjectNode hit = hits.addObject().put("_index", doc.index.name).put("_type", "_doc").put("_id", doc.id);
            if (orderBy.isEmpty()) hit.put("_score", 1.0); else hit.putNull("_score");
            hit.set("_source", source);
        }
        return EsServer.response(targets.size(), docs.size(), hits, orderBy.isEmpty() && hits.size() > 0);
    }

    // ---- aggregation ----

    private ObjectNode groups(List<String> groupBy, int level, List<Item> items, List<ObjectNode> docs, int size) {
        String name = groupBy.get(level);
        Expr key = null;
        for (Item i : items) if (name.equals(i.alias)) key = i.expr;
        if (key == null) key = field(name);
        Map<String, JsonNode> keys = new LinkedHashMap<>();
        Map<String, List<ObjectNode>> groups = new LinkedHashMap<>();
        for (ObjectNode doc : docs) {
            Set<String> seen = new HashSet<>();
            for (JsonNode k : key.eval(doc)) {
                if (!k.isValueNode() || !seen.add(k.asText())) continue;
                keys.putIfAbsent(k.asText(), k);
                groups.computeIfAbsent(k.asText(), x -> new ArrayList<>()).add(doc);
            }
        }
        List<ObjectNode> buckets = new ArrayList<>();
        for (Map.Entry<String, List<ObjectNode>> g : groups.entrySet()) {
            ObjectNode bucket = JSON.createObjectNode();
            bucket.set("key", keys.get(g.getKey()));
            bucket.put("doc_count", g.getValue().size());
            bucket.setAll(level + 1 < groupBy.size() ? groups(groupBy, level + 1, items, g.getValue(), size) : metrics(items, g.getValue()));
            buckets.add(bucket);
        }
        buckets.sort(Comparator.<ObjectNode>comparingLong(b -> -b.get("doc_count").asLong())
                .thenComparing((a, b) -> EsQuery.sortCompare(a.get("key"), b.get("key"))));
        ObjectNode agg = JSON.createObjectNode().put("doc_count_error_upper_bound", 0);
        agg.put("sum_other_doc_count", buckets.stream().skip(size).mapToLong(b -> b.get("doc_count").asLong()).sum());
        ArrayNode list = agg.putArray("buckets");
        buckets.stream().limit(size).forEach(list::add);
        ObjectNode out = JSON.createObjectNode();
        out.set(name, agg);
        return out;
    }

    private static ObjectNode metrics(List<Item> items, List<ObjectNode> docs) {
        ObjectNode out = JSON.createObjectNode();
        for (Item i : items) {
            if (i.aggregate == null) continue;
            if (i.expr == null) {
                out.putObject(i.name()).put("value", docs.size());
                continue;
            }
            List<JsonNode> values = new ArrayList<>();
            docs.forEach(d -> values.addAll(i.expr.eval(d)));
            if (i.aggregate.equals("count")) {
                // Distinct values are counted exactly, by their text. The elasticsearch-sql plugin
                // answers COUNT(DISTINCT) with an ES cardinality aggregation, whose count is
                // approximate.
                Set<String> distinct = new HashSet<>();
                values.forEach(v -> distinct.add(v.asText()));
                out.putObject(i.name()).put("value", i.distinct ? distinct.size() : values.size());
                continue;
            }
            List<BigDecimal> numbers = new ArrayList<>();
            values.forEach(v -> {
                BigDecimal n = EsQuery.number(v);
                if (n != null) numbers.add(n);
            });
            BigDecimal result;
            if (i.aggregate.equals("sum")) result = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            else if (numbers.isEmpty()) result = null;
            else if (i.aggregate.equals("min")) result = Collections.min(numbers);
            else if (i.aggregate.equals("max")) result = Collections.max(numbers);
            else result = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64);
            if (result == null) out.putObject(i.name()).putNull("value");
            else out.putObject(i.name()).put("value", result.doubleValue());
        }
        return out;
    }

    // ---- select items and expressions ----

    private Item item() {
        Item item = new Item();
        skipWs();
        int start = pos;
        skipWs();
        int save = pos;
        String name = peekIdentifier();
        if (name != null && AGGREGATES.contains(name.toLowerCase())) {
            pos += name.length();
            if (symbol("(")) {
                item.aggregate = name.toLowerCase();
                if (!symbol("*")) {
                    item.distinct = keyword("distinct");
                    item.expr = expr();
                } else if (!item.aggregate.equals("count")) {
                    throw error(name + "(*) is not supported");
                }
                expect(")");
            } else {
                pos = save;
            }
        }
        if (item.aggregate == null) {
            item.expr = expr();
            if (item.expr instanceof FieldExpr) item.field = ((FieldExpr) item.expr).path;
        }
        item.text = sql.substring(start, pos).trim();
        if (keyword("as")) item.alias = identifier();
        else {
            String alias = peekIdentifier();
            if (alias != null && !RESERVED.contains(alias.toLowerCase())) item.alias = identifier();
        }
        if (item.alias != null && item.field != null && !item.alias.equals(item.field)) item.field = null;
        return item;
    }

    static class FieldExpr implements Expr {
        final String path;

        FieldExpr(String path) {
            this.path = path;
        }

        public List<JsonNode> eval(ObjectNode doc) {
            return EsQuery.values(doc, path);
        }
    }

    private static Expr field(String path) {
        return new FieldExpr(path);
    }

    private static Expr literal(JsonNode value) {
        List<JsonNode> v = Collections.singletonList(value);
        return doc -> v;
    }

    private Expr expr() {
        Expr left = term();
        while (true) {
            skipWs();
            char c = pos < sql.length() ? sql.charAt(pos) : 0;
            if (c != '+' && c != '-') return left;
            pos++;
            left = arithmetic(left, term(), c);
        }
    }

    private Expr term() {
        Expr left = unary();
        while (true) {
            skipWs();
            char c = pos < sql.length() ? sql.charAt(pos) : 0;
            if (c != '*' && c != '/' && c != '%') return left;
            pos++;
            left = arithmetic(left, unary(), c);
        }
    }

    private Expr unary() {
        if (symbol("-")) return arithmetic(literal(JSON.getNodeFactory().numberNode(0)), unary(), '-');
        return primary();
    }

    private static Expr arithmetic(Expr left, Expr right, char op) {
        return doc -> {
            List<JsonNode> a = left.eval(doc), b = right.eval(doc);
            BigDecimal x = a.isEmpty() ? null : EsQuery.number(a.get(0)), y = b.isEmpty() ? null : EsQuery.number(b.get(0));
            if (x == null || y == null || ((op == '/' || op == '%') && y.signum() == 0)) return Collections.emptyList();
            BigDecimal r = op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y)
                    : op == '/' ? x.divide(y, MathContext.DECIMAL64) : x.remainder(y);
            return Collections.singletonList(JSON.getNodeFactory().numberNode(r.stripTrailingZeros()));
        };
    }

    private Expr primary() {
        skipWs();
        if (symbol("(")) {
            Expr e = expr();
            expect(")");
            return e;
        }
        char c = pos < sql.length() ? sql.charAt(pos) : 0;
        if (c == '\'' || c == '"') return literal(JSON.getNodeFactory().textNode(string()));
        if (Character.isDigit(c)) return literal(JSON.getNodeFactory().numberNode(new BigDecimal(numberText())));
        String name = identifier();
        if (!symbol("(")) return field(name);
        if (!name.equalsIgnoreCase("date_format")) throw error("unsupported function " + name);
        Expr value = expr();
        expect(",");
        SimpleDateFormat format = new SimpleDateFormat(string());
        format.setTimeZone(TimeZone.getTimeZone(symbol(",") ? string() : "UTC"));
        expect(")");
        return doc -> {
            List<JsonNode> v = value.eval(doc);
            BigDecimal millis = v.isEmpty() ? null : EsQuery.number(v.get(0));
            if (millis == null) return Collections.emptyList();
            synchronized (format) {
                return Collections.singletonList(JSON.getNodeFactory().textNode(format.format(new Date(millis.longValue()))));
            }
        };
    }

    // ---- conditions ----

    private Cond or() {
        Cond left = and();
        while (keyword("or")) {
            Cond a = left, b = and();
            left = doc -> a.test(doc) || b.test(doc);
        }
        return left;
    }

    private Cond and() {
        Cond left = not();
        while (keyword("and")) {
            Cond a = left, b = not();
            left = doc -> a.test(doc) && b.test(doc);
        }
        return left;
    }

    private Cond not() {
        if (keyword("not")) {
            Cond c = not();
            return doc -> !c.test(doc);
        }
        skipWs();
        if (sql.startsWith("(", pos)) {
            int save = pos;
            pos++;
            try {
                Cond c = or();
                expect(")");
                if (!comparisonAhead()) return c;
            } catch (EsServer.EsException e) {
                // not a parenthesised condition: an arithmetic operand, read below
            }
            pos = save;
        }
        return predicate();
    }

    private boolean comparisonAhead() {
        skipWs();
        for (String op : new String[]{"=", "!", "<", ">", "+", "-", "*", "/"}) if (sql.startsWith(op, pos)) return true;
        int save = pos;
        boolean word = keyword("like") || keyword("in") || keyword("is") || keyword("between");
        pos = save;
        return word;
    }

    private Cond predicate() {
        Expr left = expr();
        boolean negated = keyword("not");
        if (keyword("like")) {
            Pattern like = likePattern(string());
            return negate(negated, doc -> any(left.eval(doc), v -> v.isValueNode() && like.matcher(v.asText()).matches()));
        }
        if (keyword("in")) {
            expect("(");
            List<Expr> list = new ArrayList<>();
            do list.add(expr()); while (symbol(","));
            expect(")");
            return negate(negated, doc -> any(left.eval(doc), v -> list.stream().anyMatch(e -> any(e.eval(doc), w -> EsQuery.equal(v, w)))));
        }
        if (keyword("between")) {
            Expr low = expr();
            expectKeyword("and");
            Expr high = expr();
            return negate(negated, doc -> any(left.eval(doc), v -> any(low.eval(doc), l -> EsQuery.compare(v, l) >= 0)
                    && any(high.eval(doc), h -> EsQuery.compare(v, h) <= 0)));
        }
        if (negated) throw error("expected LIKE, IN or BETWEEN after NOT at " + pos);
        if (keyword("is")) {
            boolean not = keyword("not");
            expectKeyword("null");
            return negate(not, doc -> left.eval(doc).isEmpty());
        }
        String op = null;
        for (String o : new String[]{">=", "<=", "<>", "!=", "=", ">", "<"}) {
            if (symbol(o)) {
                op = o;
                break;
            }
        }
        if (op == null) throw error("expected a comparison at " + pos);
        Expr right = expr();
        String o = op;
        if (o.equals("!=") || o.equals("<>")) return doc -> !any(left.eval(doc), v -> any(right.eval(doc), w -> EsQuery.equal(v, w)));
        return doc -> any(left.eval(doc), v -> any(right.eval(doc), w -> {
            if (o.equals("=")) return EsQuery.equal(v, w);
            if (!v.isValueNode() || !w.isValueNode()) return false;
            int c = EsQuery.compare(v, w);
            return o.equals(">") ? c > 0 : o.equals(">=") ? c >= 0 : o.equals("<") ? c < 0 : c <= 0;
        }));
    }

    private static Cond negate(boolean negated, Cond c) {
        return negated ? doc -> !c.test(doc) : c;
    }

    private static boolean any(List<JsonNode> values, java.util.function.Predicate<JsonNode> test) {
        for (JsonNode v : values) if (test.test(v)) return true;
        return false;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder("(?s)");
        StringBuilder literal = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%' || c == '_') {
                regex.append(Pattern.quote(literal.toString())).append(c == '%' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        return Pattern.compile(regex.append(Pattern.quote(literal.toString())).toString());
    }

    // ---- lexing ----

    private void skipWs() {
        while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) pos++;
    }

    private static boolean identifierChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@';
    }

    private boolean keyword(String word) {
        skipWs();
        int end = pos + word.length();
        if (sql.regionMatches(true, pos, word, 0, word.length()) && (end >= sql.length() || !identifierChar(sql.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expectKeyword(String word) {
        if (!keyword(word)) throw error("expected " + word.toUpperCase() + " at " + pos);
    }

    private boolean symbol(String s) {
        skipWs();
        if (sql.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!symbol(s)) throw error("expected '" + s + "' at " + pos);
    }

    private String peekIdentifier() {
        skipWs();
        int end = pos;
        while (end < sql.length() && identifierChar(sql.charAt(end))) end++;
        return end > pos && !Character.isDigit(sql.charAt(pos)) ? sql.substring(pos, end) : null;
    }

    private String identifier() {
        skipWs();
        if (symbol("`")) {
            int end = sql.indexOf('`', pos);
            if (end < 0) throw error("unclosed ` at " + pos);
            String name = sql.substring(pos, end);
            pos = end + 1;
            return name;
        }
        String name = peekIdentifier();
        if (name == null) throw error("expected a name at " + pos);
        pos += name.length();
        return name;
    }

    /** The index part of FROM: everything up to the next blank (names hold ':', '-' and '*'). */
    private String raw() {
        skipWs();
        int start = pos;
        while (pos < sql.length() && !Character.isWhitespace(sql.charAt(pos))) pos++;
        if (start == pos) throw error("expected an index after FROM");
        String index = sql.substring(start, pos);
        // Text after a '/' is dropped, so a type named after the index does not narrow the
        // documents searched. The plugin's FROM index/type form limits the search to that type.
        return index.contains("/") ? index.substring(0, index.indexOf('/')) : index;
    }

    private String string() {
        skipWs();
        char quote = pos < sql.length() ? sql.charAt(pos) : 0;
        if (quote != '\'' && quote != '"') throw error("expected a quoted string at " + pos);
        StringBuilder out = new StringBuilder();
        for (pos++; pos < sql.length(); pos++) {
            char c = sql.charAt(pos);
            if (c == quote && pos + 1 < sql.length() && sql.charAt(pos + 1) == quote) {
                out.append(c);
                pos++;
            } else if (c == quote) {
                pos++;
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("unclosed string");
    }

    private String numberText() {
        skipWs();
        int start = pos;
        while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.')) pos++;
        if (start == pos) throw error("expected a number at " + pos);
        return sql.substring(start, pos);
    }

    private int integer() {
        return Integer.parseInt(numberText());
    }

    private EsServer.EsException error(String reason) {
        return new EsServer.EsException(400, "sql_parse_exception", reason + " in [" + sql + "]", null);
    }
}
