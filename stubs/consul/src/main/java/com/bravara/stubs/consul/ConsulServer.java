/*
 * REPLACEMENT for the Consul agent (HTTP API), which no registry here serves. Written from what its callers send:
 * Spring Cloud Consul (Hoxton) discovery and registration, ecwid ConsulClient and the project's code. One node, state
 * in memory: services, their checks (TTL, TCP, HTTP) and KV. Endpoints: agent self/services, service register and
 * deregister, check pass, catalog services and service nodes, health service (passing and tag filters), status
 * leader (Spring's Consul health indicator), KV get/recurse/put/delete. GETs answer X-Consul-Index and block on
 * index/wait as Consul does. Usage: java -jar stub-consul.jar [port] [bind address] (defaults 9500, 127.0.0.1).
 */
package com.bravara.stubs.consul;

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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsulServer {
    static final String NODE = "bravara-consul", DC = "dc1";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|ms|s|m|h)");

    private final HttpServer http;
    private final String address;
    private final ExecutorService workers = Executors.newCachedThreadPool(daemon());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon());
    // All state below is guarded by "this"; waiting blocking queries are woken with notifyAll.
    private final Map<String, ObjectNode> services = new TreeMap<>();
    private final Map<String, Check> checks = new LinkedHashMap<>();
    private final TreeMap<String, ObjectNode> kv = new TreeMap<>();
    private long index = 1, catalogIndex = 1, kvIndex = 1;

    static class Check {
        String id, name, serviceId, serviceName, status = "critical", output = "", tcp, http, method;
        long ttl, interval, timeout = 10_000, deadline, nextRun, createIndex, modifyIndex;
    }

    public static void main(String[] args) throws IOException {
        ConsulServer server = new ConsulServer(args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 9500);
        System.out.println("Consul replacement listening on " + server.address + ":" + server.port());
    }

    public ConsulServer(String address, int port) throws IOException {
        this.address = address;
        http = HttpServer.create(new InetSocketAddress(address, port), 64);
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        timer.scheduleWithFixedDelay(this::sweep, 200, 200, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        workers.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            boolean get = "GET".equals(method), put = "PUT".equals(method) || "POST".equals(method);
            if (path.startsWith("/v1/kv/")) {
                kv(ex, path.substring(7), method, q);
            } else if (get && path.equals("/v1/agent/self")) {
                reply(ex, 200, self(), null);
            } else if (get && path.equals("/v1/status/leader")) {
                // Always names this stub's bind address with port 8300 as leader, whatever port
                // the stub listens on; a Consul agent reports the elected server's own address.
                reply(ex, 200, JSON.getNodeFactory().textNode(address + ":8300"), null);
            } else if (get && path.equals("/v1/agent/services")) {
                synchronized (this) {
                    ObjectNode out = JSON.createObjectNode();
                    services.forEach((id, s) -> out.set(id, s));
                    reply(ex, 200, out, null);
                }
            } else if (put && path.equals("/v1/agent/service/register")) {
                register(JSON.readTree(ex.getRequestBody()));
                reply(ex, 200, null, null);
            } else if (put && path.startsWith("/v1/agent/service/deregister/")) {
                deregister(path.substring(29));
                reply(ex, 200, null, null);
            } else if (put && path.startsWith("/v1/agent/check/pass/")) {
                String note = first(q, "note");
                reply(ex, pass(path.substring(21), note == null ? "" : note) ? 200 : 500, null, null);
            } else if (get && path.equals("/v1/catalog/services")) {
                synchronized (this) {
                    await(q, true);
                    Map<String, TreeSet<String>> names = new TreeMap<>();
                    services.values().forEach(s -> s.get("Tags").forEach(t -> names
                            .computeIfAbsent(s.get("Service").asText(), k -> new TreeSet<>()).add(t.asText())));
                    services.values().forEach(s -> names.computeIfAbsent(s.get("Service").asText(), k -> new TreeSet<>()));
                    reply(ex, 200, JSON.valueToTree(names), catalogIndex);
                }
            } else if (get && path.startsWith("/v1/catalog/service/")) {
                synchronized (this) {
                    await(q, true);
                    ArrayNode out = JSON.createArrayNode();
                    for (ObjectNode s : matching(path.substring(20), q)) out.add(catalogEntry(s));
                    reply(ex, 200, out, catalogIndex);
                }
            } else if (get && path.startsWith("/v1/health/service/")) {
                synchronized (this) {
                    await(q, true);
                    boolean passing = q.containsKey("passing") && !"false".equals(first(q, "passing"));
                    ArrayNode out = JSON.createArrayNode();
                    for (ObjectNode s : matching(path.substring(19), q)) {
                        // Checks holds only the service's own checks. Consul also lists the node's
                        // serfHealth check, and its ?passing filter takes that check into account
                        // too.
                        ArrayNode serviceChecks = JSON.createArrayNode();
                        boolean allPassing = true;
                        for (Check c : checks.values()) {
                            if (!s.get("ID").asText().equals(c.serviceId)) continue;
                            serviceChecks.add(checkJson(c, s));
                            allPassing &= "passing".equals(c.status);
                        }
                        if (passing && !allPassing) continue;
                        ObjectNode entry = out.addObject();
                        entry.set("Node", node());
                        entry.set("Service", s);
                        entry.set("Checks", serviceChecks);
                    }
                    reply(ex, 200, out, catalogIndex);
                }
            } else {
                reply(ex, 404, JSON.getNodeFactory().textNode("no such endpoint: " + method + " " + path), null);
            }
        } catch (Exception e) {
            reply(ex, 400, JSON.getNodeFactory().textNode(String.valueOf(e)), null);
        }
    }

    private synchronized void register(JsonNode body) {
        String name = body.path("Name").asText(), id = body.path("ID").asText(name);
        if (name.isEmpty()) throw new IllegalArgumentException("Missing service name");
        removeService(id);
        ObjectNode s = JSON.createObjectNode();
        s.put("ID", id).put("Service", name);
        s.set("Tags", body.hasNonNull("Tags") ? body.get("Tags") : JSON.createArrayNode());
        s.set("Meta", body.hasNonNull("Meta") ? body.get("Meta") : JSON.createObjectNode());
        s.put("Port", body.path("Port").asInt()).put("Address", body.path("Address").asText(""))
                .put("EnableTagOverride", body.path("EnableTagOverride").asBoolean());
        long idx = bump(false);
        s.put("CreateIndex", idx).put("ModifyIndex", idx);
        services.put(id, s);
        List<JsonNode> types = new ArrayList<>();
        if (body.hasNonNull("Check")) types.add(body.get("Check"));
        if (body.hasNonNull("Checks")) body.get("Checks").forEach(types::add);
        for (int i = 0; i < types.size(); i++) {
            JsonNode t = types.get(i);
            Check c = new Check();
            c.id = t.path("CheckID").asText("service:" + id + (types.size() > 1 ? ":" + (i + 1) : ""));
            c.name = t.path("Name").asText("Service '" + name + "' check");
            c.serviceId = id;
            c.serviceName = name;
            c.status = t.path("Status").asText("critical");
            c.ttl = duration(t.path("TTL").asText(""));
            c.tcp = t.path("TCP").asText(null);
            c.http = t.path("HTTP").asText(null);
            c.method = t.path("Method").asText("GET");
            c.interval = Math.max(1000, duration(t.path("Interval").asText("10s")));
            if (t.hasNonNull("Timeout")) c.timeout = duration(t.get("Timeout").asText());
            c.deadline = System.currentTimeMillis() + c.ttl;
            c.createIndex = c.modifyIndex = idx;
            checks.put(c.id, c);
        }
    }

    private synchronized void deregister(String id) {
        if (removeService(id)) bump(false);
    }

    private boolean removeService(String id) {
        checks.values().removeIf(c -> id.equals(c.serviceId));
        return services.remove(id) != null;
    }

    private synchronized boolean pass(String checkId, String note) {
        Check c = checks.get(checkId);
        if (c == null || c.ttl <= 0) return false;
        c.deadline = System.currentTimeMillis() + c.ttl;
        setStatus(c, "passing", note);
        return true;
    }

    /** TTL checks not passed in time go critical; TCP and HTTP checks are probed at their interval. */
    private void sweep() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Check c : checks.values()) {
                if (c.ttl > 0) {
                    if (now > c.deadline && !"critical".equals(c.status)) setStatus(c, "critical", "TTL expired");
                } else if ((c.tcp != null || c.http != null) && now >= c.nextRun) {
                    c.nextRun = now + c.interval;
                    workers.execute(() -> probe(c));
                }
            }
        }
    }

    private void probe(Check c) {
        String status, output;
        try {
            if (c.tcp != null) {
                int colon = c.tcp.lastIndexOf(':');
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(c.tcp.substring(0, colon),
                            Integer.parseInt(c.tcp.substring(colon + 1))), (int) c.timeout);
                }
                status = "passing";
                output = "TCP connect " + c.tcp + ": Success";
            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(c.http).openConnection();
                conn.setRequestMethod(c.method);
                conn.setConnectTimeout((int) c.timeout);
                conn.setReadTimeout((int) c.timeout);
                int code = conn.getResponseCode();
                conn.disconnect();
                status = code >= 200 && code < 300 ? "passing" : code == 429 ? "warning" : "critical";
                output = "HTTP " + c.method + " " + c.http + ": " + code;
            }
        } catch (Exception e) {
            status = "critical";
            output = String.valueOf(e);
        }
        synchronized (this) {
            if (checks.get(c.id) == c) setStatus(c, status, output);
        }
    }

    private void setStatus(Check c, String status, String output) {
        c.output = output;
        if (!status.equals(c.status)) {
            c.status = status;
            c.modifyIndex = bump(false);
        }
    }

    private long bump(boolean isKv) {
        index++;
        if (isKv) kvIndex = index; else catalogIndex = index;
        notifyAll();
        return index;
    }

    /** Blocking query: with ?index=N, waits (up to ?wait, default 5m) until the index passes N. */
    private void await(Map<String, List<String>> q, boolean catalog) throws InterruptedException {
        String from = first(q, "index");
        if (from == null) return;
        // Waits at most the requested time, capped at 10 minutes with a default of 5, and adds no
        // jitter. Consul adds up to wait/16 of random extra time to each blocking query.
        long target = Long.parseUnsignedLong(from), wait = Math.min(600_000, q.containsKey("wait")
                ? duration(first(q, "wait")) : 300_000), end = System.currentTimeMillis() + wait;
        for (long left = wait; (catalog ? catalogIndex : kvIndex) <= target && left > 0;
             left = end - System.currentTimeMillis()) {
            wait(left);
        }
    }

    private List<ObjectNode> matching(String name, Map<String, List<String>> q) {
        List<ObjectNode> out = new ArrayList<>();
        List<String> tags = q.getOrDefault("tag", new ArrayList<>());
        for (ObjectNode s : services.values()) {
            List<String> own = new ArrayList<>();
            s.get("Tags").forEach(t -> own.add(t.asText()));
            if (s.get("Service").asText().equals(name) && own.containsAll(tags)) out.add(s);
        }
        return out;
    }

    private void kv(HttpExchange ex, String key, String method, Map<String, List<String>> q) throws Exception {
        boolean recurse = q.containsKey("recurse");
        synchronized (this) {
            if ("GET".equals(method)) {
                await(q, false);
                ArrayNode out = JSON.createArrayNode();
                // Only ?recurse is read. ?keys and ?raw are ignored, so such requests still get
                // full entries with Base64 values, where Consul answers a list of key names or the
                // bare value.
                if (recurse) kv.subMap(key, true, key + Character.MAX_VALUE, false).values().forEach(out::add);
                else if (kv.containsKey(key)) out.add(kv.get(key));
                reply(ex, out.size() == 0 ? 404 : 200, out.size() == 0 ? null : out, kvIndex);
            } else if ("PUT".equals(method)) {
                // Writes unconditionally and always answers true. ?cas, ?acquire and ?release are
                // ignored, while Consul refuses a write whose cas index does not match and answers
                // false. There are no lock sessions, so LockIndex stays 0 and no Session field is
                // ever set.
                byte[] value = read(ex.getRequestBody());
                ObjectNode old = kv.get(key);
                long idx = bump(true);
                ObjectNode v = JSON.createObjectNode();
                v.put("LockIndex", 0).put("Key", key)
                        .put("Flags", Long.parseUnsignedLong(q.containsKey("flags") ? first(q, "flags") : "0"))
                        .put("Value", value.length == 0 ? null : Base64.getEncoder().encodeToString(value))
                        .put("CreateIndex", old == null ? idx : old.get("CreateIndex").asLong()).put("ModifyIndex", idx);
                kv.put(key, v);
                reply(ex, 200, JSON.getNodeFactory().booleanNode(true), null);
            } else if ("DELETE".equals(method)) {
                int before = kv.size();
                // ?cas is ignored here too, so the delete always happens; Consul deletes only when
                // the given index matches.
                if (recurse) kv.subMap(key, true, key + Character.MAX_VALUE, false).clear();
                else kv.remove(key);
                if (kv.size() != before) bump(true);
                reply(ex, 200, JSON.getNodeFactory().booleanNode(true), null);
            } else {
                reply(ex, 405, null, null);
            }
        }
    }

    private ObjectNode self() {
        ObjectNode self = JSON.createObjectNode();
        // Version is the fixed text "replacement" rather than a version number as a Consul agent
        // reports, so a caller that parses it finds no number.
        self.putObject("Config").put("Datacenter", DC).put("NodeName", NODE).put("Revision", "")
                .put("Server", true).put("Version", "replacement");
        self.putObject("Member").put("Name", NODE).put("Addr", address).put("Port", 8301).put("Status", 1);
        return self;
    }

    private ObjectNode node() {
        ObjectNode n = JSON.createObjectNode();
        // The node ID is always empty, where Consul reports the node's UUID.
        n.put("ID", "").put("Node", NODE).put("Address", address).put("Datacenter", DC);
        n.putObject("TaggedAddresses").put("lan", address).put("wan", address);
        n.putObject("Meta");
        n.put("CreateIndex", 1).put("ModifyIndex", 1);
        return n;
    }

    private ObjectNode catalogEntry(ObjectNode s) {
        ObjectNode e = JSON.createObjectNode();
        e.put("ID", "").put("Node", NODE).put("Address", address).put("Datacenter", DC);
        e.putObject("TaggedAddresses").put("lan", address).put("wan", address);
        e.putObject("NodeMeta");
        e.put("ServiceID", s.get("ID").asText()).put("ServiceName", s.get("Service").asText());
        e.set("ServiceTags", s.get("Tags"));
        e.put("ServiceAddress", s.get("Address").asText());
        e.set("ServiceMeta", s.get("Meta"));
        e.put("ServicePort", s.get("Port").asInt()).put("ServiceEnableTagOverride", s.get("EnableTagOverride").asBoolean());
        e.set("CreateIndex", s.get("CreateIndex"));
        e.set("ModifyIndex", s.get("ModifyIndex"));
        return e;
    }

    private ObjectNode checkJson(Check c, ObjectNode s) {
        ObjectNode j = JSON.createObjectNode();
        j.put("Node", NODE).put("CheckID", c.id).put("Name", c.name).put("Status", c.status).put("Notes", "")
                .put("Output", c.output).put("ServiceID", c.serviceId).put("ServiceName", c.serviceName);
        j.set("ServiceTags", s.get("Tags"));
        j.put("CreateIndex", c.createIndex).put("ModifyIndex", c.modifyIndex);
        return j;
    }

    private void reply(HttpExchange ex, int code, JsonNode body, Long idx) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (idx != null) {
            ex.getResponseHeaders().set("X-Consul-Index", Long.toString(idx));
            ex.getResponseHeaders().set("X-Consul-Knownleader", "true");
            ex.getResponseHeaders().set("X-Consul-Lastcontact", "0");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static long duration(String text) {
        if (text == null || text.isEmpty()) return 0;
        Matcher m = DURATION.matcher(text);
        double ms = 0;
        while (m.find()) {
            double n = Double.parseDouble(m.group(1));
            switch (m.group(2)) {
                case "h": ms += n * 3_600_000; break;
                case "m": ms += n * 60_000; break;
                case "s": ms += n * 1000; break;
                case "ms": ms += n; break;
                default: ms += n / (m.group(2).equals("us") ? 1000 : 1_000_000);
            }
        }
        return (long) ms;
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key) {
        Iterator<String> it = q.getOrDefault(key, new ArrayList<>()).iterator();
        return it.hasNext() ? it.next() : null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "consul-replacement");
            t.setDaemon(true);
            return t;
        };
    }
}
