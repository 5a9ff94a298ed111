/*
 * REPLACEMENT for an Elasticsearch node, written from what its callers send: Spring Data Elasticsearch 4.0 through the
 * REST high-level client 7.6 (monitor's Log and ImSpan documents), and the elasticsearch-sql dialect that monitor and
 * admin post to <host:port>/_sql (see EsSql). One node, documents in memory, no analysis: a term matches the exact
 * value. Index names may hold ':' (system:log:2026-12-17, zipkin:span-*), which a real ES 7 refuses.
 * REST: GET / (info), GET /_cluster/health, GET /_cat/indices; HEAD/PUT/GET/DELETE /{index}; PUT/GET /{index}/_mapping;
 * GET /{index}/_settings; POST /{index}/_refresh; PUT|POST /{index}/_doc[/{id}]; GET|HEAD|DELETE /{index}/_doc/{id};
 * POST [/{index}]/_bulk (index, create, delete); GET|POST [/{index}]/_search and /_count (query DSL, sort, paging and
 * aggregations of EsQuery); GET|POST /_sql. The binary transport protocol (port 9300) is not answered.
 * Usage: java -jar stub-elasticsearch.jar [port] [bind address] (defaults 9200, 127.0.0.1).
 */
package com.bravara.stubs.elasticsearch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class EsServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String VERSION = "6.8.23", CLUSTER = "bravara";
    private static final SecureRandom RANDOM = new SecureRandom();

    final TreeMap<String, Index> indices = new TreeMap<>();
    final Map<String, ObjectNode> templates = new TreeMap<>();

    static class Index {
        final String name, uuid = newId();
        final ObjectNode settings;
        ObjectNode mappings = JSON.createObjectNode();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        final long created = System.currentTimeMillis();
        long seqNo;

        Index(String name, ObjectNode settings) {
            this.name = name;
            this.settings = settings;
        }
    }

    static class Doc {
        final Index index;
        final String id;
        ObjectNode source;
        long version, seqNo;

        Doc(Index index, String id) {
            this.index = index;
            this.id = id;
        }
    }

    /** An error answered as Elasticsearch does: {"error":{"type","reason",...},"status"}. */
    static class EsException extends RuntimeException {
        final int status;
        final String type, index;

        EsException(int status, String type, String reason, String index) {
            super(reason);
            this.status = status;
            this.type = type;
            this.index = index;
        }
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        EsServer es = new EsServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 128);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", es::handle);
        http.start();
        System.out.println("Elasticsearch replacement (REST and _sql, in memory) listening on " + address + ":" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) params.put(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
            }
        }
        List<String> path = new ArrayList<>();
        for (String part : ex.getRequestURI().getRawPath().split("/")) {
            if (!part.isEmpty()) path.add(decode(part, false));
        }
        byte[] body = read(ex.getRequestBody());
        Object answer;
        int status = 200;
        try {
            synchronized (this) {
                Reply reply = route(method, path, params, body);
                answer = reply.body;
                status = reply.status;
            }
        } catch (EsException e) {
            status = e.status;
            answer = error(e.type, e.getMessage(), e.index, e.status);
        } catch (Exception e) {
            status = 400;
            answer = error("parse_exception", String.valueOf(e.getMessage()), null, 400);
        }
        if (status >= 400) System.out.println(method + " " + ex.getRequestURI() + " -> " + status + " " + JSON.writeValueAsString(answer));
        byte[] bytes = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
        if ("HEAD".equals(method) || answer == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private Reply route(String method, List<String> p, Map<String, String> params, byte[] body) throws IOException {
        boolean get = method.equals("GET") || method.equals("HEAD"), put = method.equals("PUT") || method.equals("POST");
        String first = p.isEmpty() ? "" : p.get(0), second = p.size() > 1 ? p.get(1) : "";
        if (p.isEmpty() && get) return ok(info());
        if (first.equals("_sql")) {
            String sql = params.containsKey("sql") ? params.get("sql") : new String(body, StandardCharsets.UTF_8);
            return ok(new EsSql(this).execute(sql));
        }
        if (first.equals("_cluster") && second.equals("health") && get) return ok(health());
        if (first.equals("_cat") && second.equals("indices") && get) return ok(catIndices(params));
        if (first.equals("_template") && p.size() == 2) return template(method, second, body);
        if (first.equals("_bulk") && put) return ok(bulk(null, body));
        if ((first.equals("_search") || first.equals("_count")) && p.size() == 1) return ok(search("_all", body, params, first.equals("_count")));
        if (first.startsWith("_") || p.isEmpty()) throw badRequest(method, p);
        if (p.size() == 1) {
            switch (method) {
                case "HEAD": return new Reply(indices.containsKey(first) || (first.matches(".*[*?].*") && !resolve(first, params).isEmpty()) ? 200 : 404, null);
                case "PUT": return ok(createIndex(first, body));
                case "GET": return ok(describe(first));
                case "DELETE": return ok(deleteIndex(first));
                default: throw badRequest(method, p);
            }
        }
        if (p.size() == 2) {
            switch (second) {
                case "_mapping":
                    // GET _mapping and GET _settings both answer with describe(), which gives
                    // aliases, mappings and settings together. ES returns only the part asked for.
                    if (get) return ok(describe(first));
                    if (put) return ok(putMapping(first, body));
                    break;
                case "_settings":
                    if (get) return ok(describe(first));
                    break;
                case "_refresh":
                case "_flush":
                    // Nothing is refreshed or flushed here, because a document written through
                    // put() is searchable at once. In ES a write becomes visible to search only
                    // after a refresh.
                    return ok(JSON.createObjectNode().set("_shards", shards(resolve(first, params).size())));
                case "_search":
                case "_count":
                    if (get || put) return ok(search(first, body, params, second.equals("_count")));
                    break;
                case "_bulk":
                    if (put) return ok(bulk(first, body));
                    break;
                default:
                    if (put && !second.startsWith("_") || second.equals("_doc") && method.equals("POST")) return index(first, null, body, params.get("op_type"));
            }
            throw badRequest(method, p);
        }
        if (p.size() == 3) {
            String id = p.get(2);
            if (second.equals("_create") && put) return index(first, id, body, "create");
            if (second.equals("_mapping") && put) return ok(putMapping(first, body));
            if (second.startsWith("_") && !second.equals("_doc")) throw badRequest(method, p);
            switch (method) {
                case "PUT":
                case "POST": return index(first, id, body, params.get("op_type"));
                case "GET":
                case "HEAD": return getDoc(first, id, !"false".equals(params.get("_source")));
                case "DELETE": return deleteDoc(first, id);
                default: break;
            }
        }
        throw badRequest(method, p);
    }

    // ---- cluster ----

    private ObjectNode info() {
        ObjectNode info = JSON.createObjectNode().put("name", "bravara-es").put("cluster_name", CLUSTER).put("cluster_uuid", "bravara-es-replacement");
        // The version fields are fixed strings, so every client sees this build description; a
        // real node reports its own build.
        info.putObject("version").put("number", VERSION).put("build_flavor", "oss").put("build_type", "tar")
                .put("build_snapshot", false).put("lucene_version", "7.7.3")
                .put("minimum_wire_compatibility_version", "5.6.0").put("minimum_index_compatibility_version", "5.0.0");
        return info.put("tagline", "You Know, for Search");
    }

    private ObjectNode health() {
        // The status here is always green with every shard active. A real ES node reports yellow
        // for an index whose replica shards cannot be assigned on a single node.
        return JSON.createObjectNode().put("cluster_name", CLUSTER).put("status", "green").put("timed_out", false)
                .put("number_of_nodes", 1).put("number_of_data_nodes", 1).put("active_primary_shards", indices.size())
                .put("active_shards", indices.size()).put("relocating_shards", 0).put("initializing_shards", 0)
                .put("unassigned_shards", 0).put("delayed_unassigned_shards", 0).put("number_of_pending_tasks", 0)
                .put("number_of_in_flight_fetch", 0).put("task_max_waiting_in_queue_millis", 0)
                .put("active_shards_percent_as_number", 100.0);
    }

    private Object catIndices(Map<String, String> params) {
        ArrayNode rows = JSON.createArrayNode();
        StringBuilder text = new StringBuilder();
        for (Index i : indices.values()) {
            rows.addObject().put("health", "green").put("status", "open").put("index", i.name).put("uuid", i.uuid)
                    .put("pri", "1").put("rep", "0").put("docs.count", String.valueOf(i.docs.size()));
            // Each row has only these seven columns. The default _cat/indices of ES also prints
            // docs.deleted, store.size and pri.store.size.
            text.append("green open ").append(i.name).append(' ').append(i.uuid).append(" 1 0 ").append(i.docs.size()).append('\n');
        }
        return "json".equals(params.get("format")) ? rows : text.toString();
    }

    private Reply template(String method, String name, byte[] body) throws IOException {
        switch (method) {
            case "PUT":
            case "POST":
                templates.put(name, (ObjectNode) JSON.readTree(body));
                return ok(acknowledged());
            case "GET":
            case "HEAD":
                if (!templates.containsKey(name)) return new Reply(404, method.equals("HEAD") ? null : JSON.createObjectNode());
                return ok(JSON.createObjectNode().set(name, templates.get(name)));
            case "DELETE":
                templates.remove(name);
                return ok(acknowledged());
            default:
                throw badRequest(method, java.util.Arrays.asList("_template", name));
        }
    }

    // ---- indices ----

    /** Index names and patterns, comma separated, to the indices they name; a missing named index is an error. */
    List<Index> resolve(String expression, Map<String, String> params) {
        boolean ignoreUnavailable = "true".equals(params.get("ignore_unavailable"));
        List<Index> out = new ArrayList<>();
        for (String part : expression.split(",")) {
            if (part.equals("_all") || part.contains("*") || part.contains("?")) {
                String regex = part.equals("_all") ? ".*" : EsQuery.globToRegex(part);
                indices.values().stream().filter(i -> i.name.matches(regex) && !out.contains(i)).forEach(out::add);
            } else if (indices.containsKey(part)) {
                if (!out.contains(indices.get(part))) out.add(indices.get(part));
            } else if (!ignoreUnavailable) {
                throw new EsException(404, "index_not_found_exception", "no such index [" + part + "]", part);
            }
        }
        return out;
    }

    private Index existing(String name) {
        Index index = indices.get(name);
        if (index == null) throw new EsException(404, "index_not_found_exception", "no such index [" + name + "]", name);
        return index;
    }

    private Index create(String name, ObjectNode settings) {
        if (name.isEmpty() || name.startsWith("_") || name.startsWith("-") || name.startsWith("+") || !name.equals(name.toLowerCase())
                || name.matches(".*[\\\\/*?\"<>| ,#].*")) {
            throw new EsException(400, "invalid_index_name_exception", "Invalid index name [" + name + "]", name);
        }
        ObjectNode s = JSON.createObjectNode();
        // New indices start with one shard and number_of_replicas 0. ES defaults
        // number_of_replicas to 1 when the settings do not name it.
        s.putObject("index").put("number_of_shards", "1").put("number_of_replicas", "0").put("uuid", "")
                .put("provided_name", name).put("creation_date", String.valueOf(System.currentTimeMillis()));
        Index index = new Index(name, s);
        // Matching templates are applied in name order, and any "order" field is ignored. ES
        // applies templates by ascending "order", so the higher order wins.
        for (ObjectNode template : templates.values()) { // the templates whose index_patterns match, as ES applies them
            JsonNode patterns = template.path("index_patterns");
            boolean applies = false;
            for (JsonNode p : patterns.isArray() ? patterns : JSON.createArrayNode().add(patterns)) {
                applies |= name.matches(EsQuery.globToRegex(p.asText()));
            }
            if (!applies) continue;
            if (template.has("settings")) merge(s.with("index"), settings(template.get("settings")));
            if (template.has("mappings")) merge(index.mappings, properties(template.get("mappings")));
        }
        if (settings != null) merge(s.with("index"), settings(settings));
        s.with("index").put("uuid", index.uuid);
        indices.put(name, index);
        return index;
    }

    private ObjectNode createIndex(String name, byte[] body) throws IOException {
        if (indices.containsKey(name)) {
            throw new EsException(400, "resource_already_exists_exception", "index [" + name + "/" + indices.get(name).uuid + "] already exists", name);
        }
        JsonNode spec = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        Index index = create(name, spec.has("settings") ? (ObjectNode) spec.get("settings") : null);
        if (spec.has("mappings")) merge(index.mappings, properties(spec.get("mappings")));
        return acknowledged().put("shards_acknowledged", true).put("index", name);
    }

    /** Index settings without their "index" level, nested ({"index":{"x":1}}) or flat ({"index.x":1}) as given. */
    private static JsonNode settings(JsonNode given) {
        if (given.has("index")) return given.get("index");
        ObjectNode out = JSON.createObjectNode();
        given.fields().forEachRemaining(f -> out.set(f.getKey().startsWith("index.") ? f.getKey().substring(6) : f.getKey(), f.getValue()));
        return out;
    }

    /** Mappings as {"properties":...}, whether they came typeless (7.x) or under a type name (6.x). */
    private static ObjectNode properties(JsonNode mappings) {
        if (mappings.has("properties") || mappings.has("_source") || mappings.size() != 1) return (ObjectNode) mappings.deepCopy();
        JsonNode typed = mappings.elements().next();
        return typed.isObject() ? (ObjectNode) typed.deepCopy() : JSON.createObjectNode();
    }

    private ObjectNode putMapping(String expression, byte[] body) throws IOException {
        ObjectNode mapping = properties(JSON.readTree(body));
        // The merge overwrites an existing field definition with the new one. ES rejects a mapping
        // that changes the type of an existing field with illegal_argument_exception.
        for (Index index : resolve(expression, new HashMap<>())) merge(index.mappings, mapping);
        return acknowledged();
    }

    private ObjectNode describe(String expression) {
        ObjectNode out = JSON.createObjectNode();
        for (Index index : resolve(expression, new HashMap<>())) {
            ObjectNode i = out.putObject(index.name);
            i.putObject("aliases");
            i.set("mappings", index.mappings);
            i.set("settings", index.settings);
        }
        return out;
    }

    private ObjectNode deleteIndex(String expression) {
        for (Index index : resolve(expression, new HashMap<>())) indices.remove(index.name);
        return acknowledged();
    }

    // ---- documents ----

    private Reply index(String indexName, String id, byte[] body, String opType) throws IOException {
        JsonNode source = JSON.readTree(body);
        if (source == null || !source.isObject()) throw new EsException(400, "mapper_parsing_exception", "failed to parse: the document must be an object", indexName);
        ObjectNode result = put(indexName, id, (ObjectNode) source, "create".equals(opType));
        return new Reply(result.get("result").asText().equals("created") ? 201 : 200, result);
    }

    ObjectNode put(String indexName, String id, ObjectNode source, boolean create) {
        Index index = indices.containsKey(indexName) ? indices.get(indexName) : create(indexName, null);
        if (id == null) id = newId();
        Doc doc = index.docs.get(id);
        if (doc != null && create) {
            throw new EsException(409, "version_conflict_engine_exception", "[" + id + "]: version conflict, document already exists (current version [" + doc.version + "])", indexName);
        }
        boolean created = doc == null;
        if (created) index.docs.put(id, doc = new Doc(index, id));
        // Indexing a document never adds its fields to index.mappings. ES dynamic mapping adds
        // unmapped fields to the mapping when a document is indexed.
        doc.source = source;
        doc.version++;
        doc.seqNo = index.seqNo++;
        return written(doc, created ? "created" : "updated");
    }

    private Reply getDoc(String indexName, String id, boolean withSource) {
        Index index = existing(indexName);
        Doc doc = index.docs.get(id);
        ObjectNode out = JSON.createObjectNode().put("_index", index.name).put("_type", "_doc").put("_id", id);
        if (doc == null) return new Reply(404, out.put("found", false));
        out.put("_version", doc.version).put("_seq_no", doc.seqNo).put("_primary_term", 1).put("found", true);
        if (withSource) out.set("_source", stored(doc));
        return ok(out);
    }

    private Reply deleteDoc(String indexName, String id) {
        Index index = existing(indexName);
        Doc doc = index.docs.remove(id);
        if (doc == null) {
            Doc gone = new Doc(index, id);
            gone.version = 1;
            gone.seqNo = index.seqNo++;
            return new Reply(404, written(gone, "not_found"));
        }
        doc.version++;
        doc.seqNo = index.seqNo++;
        return ok(written(doc, "deleted"));
    }

    private static ObjectNode written(Doc doc, String result) {
        ObjectNode out = JSON.createObjectNode().put("_index", doc.index.name).put("_type", "_doc").put("_id", doc.id)
                .put("_version", doc.version).put("result", result);
        out.set("_shards", shards(1));
        return out.put("_seq_no", doc.seqNo).put("_primary_term", 1);
    }

    private ObjectNode bulk(String defaultIndex, byte[] body) throws IOException {
        ArrayNode items = JSON.createArrayNode();
        boolean errors = false;
        // The last action or source line needs no trailing newline here. ES rejects a bulk body
        // that does not end in a newline.
        String[] lines = new String(body, StandardCharsets.UTF_8).split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            JsonNode action = JSON.readTree(lines[i]);
            String op = action.fieldNames().next();
            JsonNode meta = action.get(op);
            String indexName = meta.path("_index").asText(defaultIndex), id = meta.hasNonNull("_id") ? meta.get("_id").asText() : null;
            ObjectNode item;
            int status;
            try {
                if (op.equals("delete")) {
                    Reply r = deleteDoc(indexName, id);
                    item = (ObjectNode) r.body;
                    status = r.status;
                } else if (op.equals("index") || op.equals("create")) {
                    item = put(indexName, id, (ObjectNode) JSON.readTree(lines[++i]), op.equals("create"));
                    status = item.get("result").asText().equals("created") ? 201 : 200;
                } else if (op.equals("update")) {
                    // Only "doc", "upsert" and "doc_as_upsert" are read, so a "script" in the
                    // update body is ignored; ES would run it. The item status is 200 even when
                    // the upsert creates the document, where ES answers 201.
                    JsonNode update = JSON.readTree(lines[++i]);
                    Doc doc = existing(indexName).docs.get(id);
                    if (doc == null && !update.has("upsert") && !update.path("doc_as_upsert").asBoolean()) {
                        throw new EsException(404, "document_missing_exception", "[_doc][" + id + "]: document missing", indexName);
                    }
                    ObjectNode source = doc == null ? (ObjectNode) update.path("upsert").deepCopy() : doc.source.deepCopy();
                    if (update.has("doc")) merge(source, update.get("doc"));
                    item = put(indexName, id, source, false);
                    status = 200;
                } else {
                    throw new EsException(400, "illegal_argument_exception", "Malformed action/metadata line [" + (i + 1) + "]", null);
                }
            } catch (EsException e) {
                errors = true;
                status = e.status;
                item = JSON.createObjectNode().put("_index", indexName).put("_type", "_doc").put("_id", id);
                item.set("error", error(e.type, e.getMessage(), e.index, e.status).get("error"));
            }
            items.addObject().set(op, item.put("status", status));
        }
        ObjectNode out = JSON.createObjectNode().put("took", 1).put("errors", errors);
        out.set("items", items);
        return out;
    }

    // ---- search ----

    private ObjectNode search(String expression, byte[] body, Map<String, String> params, boolean countOnly) throws IOException {
        if (!params.containsKey("allow_no_indices")) params.put("allow_no_indices", "true");
        JsonNode request = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        List<Index> targets = resolve(expression, params);
        JsonNode query = request.has("query") ? request.get("query") : JSON.createObjectNode().set("match_all", JSON.createObjectNode());
        List<Doc> matched = new ArrayList<>();
        for (Index index : targets) {
            for (Doc doc : index.docs.values()) {
                if (EsQuery.matches(query, doc.source, doc.id)) matched.add(doc);
            }
        }
        if (countOnly) return JSON.createObjectNode().put("count", matched.size()).set("_shards", shards(targets.size()));
        List<String> sortFields = new ArrayList<>();
        if (request.has("sort")) matched.sort(EsQuery.sorter(request.get("sort"), sortFields));
        int from = request.path("from").asInt(params.containsKey("from") ? Integer.parseInt(params.get("from")) : 0);
        int size = request.path("size").asInt(params.containsKey("size") ? Integer.parseInt(params.get("size")) : 10);
        ArrayNode hits = JSON.createArrayNode();
        // from + size is not checked against a window. ES rejects a search whose from + size
        // exceeds index.max_result_window, 10000 by default.
        for (Doc doc : matched.subList(Math.min(from, matched.size()), Math.min(from + size, matched.size()))) {
            ObjectNode hit = hits.addObject().put("_index", doc.index.name).put("_type", "_doc").put("_id", doc.id);
            if (request.path("version").asBoolean()) hit.put("_version", doc.version);
            if (request.path("seq_no_primary_term").asBoolean()) hit.put("_seq_no", doc.seqNo).put("_primary_term", 1);
            // Every hit scores 1.0 whatever the query. ES computes a relevance score for each hit.
            if (sortFields.isEmpty()) hit.put("_score", 1.0); else hit.putNull("_score");
            JsonNode sourceSpec = request.get("_source");
            if (sourceSpec == null || !sourceSpec.isBoolean() || sourceSpec.asBoolean()) hit.set("_source", EsQuery.filterSource(stored(doc), sourceSpec));
            if (!sortFields.isEmpty()) {
                ArrayNode sort = hit.putArray("sort");
                for (String field : sortFields) {
                    List<JsonNode> values = EsQuery.values(doc.source, field);
                    sort.add(values.isEmpty() ? JSON.getNodeFactory().nullNode() : values.get(0));
                }
            }
        }
        ObjectNode response = response(targets.size(), matched.size(), hits, sortFields.isEmpty() && !hits.isEmpty());
        JsonNode aggs = request.has("aggregations") ? request.get("aggregations") : request.get("aggs");
        if (aggs != null) {
            List<ObjectNode> sources = matched.stream().map(d -> d.source).collect(Collectors.toList());
            response.set("aggregations", EsQuery.aggregate(aggs, sources, "true".equals(params.get("typed_keys"))));
        }
        return response;
    }

    /** A search response around the given hits: took, _shards, hits.total (a number, as ES 6 answers). */
    static ObjectNode response(int shardCount, long total, ArrayNode hits, boolean scored) {
        // "took" is always 1 here. ES reports the milliseconds the request took.
        ObjectNode out = JSON.createObjectNode().put("took", 1).put("timed_out", false);
        out.set("_shards", shards(shardCount).put("skipped", 0));
        ObjectNode h = out.putObject("hits").put("total", total);
        if (scored) h.put("max_score", 1.0); else h.putNull("max_score");
        h.set("hits", hits);
        return out;
    }

    // ---- helpers ----

    /** The _source as a node returns it: without the fields that the mapping's "_source": {"excludes"} names. */
    static ObjectNode stored(Doc doc) {
        // Only exact top-level field names are removed. ES also accepts wildcard patterns and
        // dotted paths in _source excludes.
        JsonNode excludes = doc.index.mappings.path("_source").path("excludes");
        if (excludes.size() == 0) return doc.source;
        ObjectNode out = doc.source.deepCopy();
        excludes.forEach(path -> out.remove(path.asText()));
        return out;
    }

    static ObjectNode shards(int n) {
        return JSON.createObjectNode().put("total", n).put("successful", n).put("failed", 0);
    }

    private static ObjectNode acknowledged() {
        return JSON.createObjectNode().put("acknowledged", true);
    }

    static ObjectNode error(String type, String reason, String index, int status) {
        ObjectNode cause = JSON.createObjectNode().put("type", type).put("reason", reason);
        if (index != null) cause.put("resource.type", "index_or_alias").put("resource.id", index).put("index_uuid", "_na_").put("index", index);
        ObjectNode error = cause.deepCopy();
        error.putArray("root_cause").add(cause);
        ObjectNode out = JSON.createObjectNode();
        out.set("error", error);
        return out.put("status", status);
    }

    private static EsException badRequest(String method, List<String> path) {
        return new EsException(400, "illegal_argument_exception",
                "no handler found for uri [/" + String.join("/", path) + "] and method [" + method + "]", null);
    }

    static void merge(ObjectNode target, JsonNode patch) {
        Iterator<Map.Entry<String, JsonNode>> fields = patch.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            if (f.getValue().isObject() && target.path(f.getKey()).isObject()) {
                merge((ObjectNode) target.get(f.getKey()), f.getValue());
            } else {
                target.set(f.getKey(), f.getValue());
            }
        }
    }

    static String newId() {
        byte[] bytes = new byte[15];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Percent-decoding; a '+' is a space in a query string and itself in a path. */
    private static String decode(String s, boolean query) throws IOException {
        return URLDecoder.decode(query ? s : s.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
