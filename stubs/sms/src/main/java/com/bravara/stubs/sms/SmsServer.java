/*
 * REPLACEMENT for the SMS gateway that the monitor's alarm SMS is sent to (an HTTP GET to the address of the config
 * row sms.addr, with appId, timestamp, sign, mobiles and content as query parameters). It sends no SMS: it records
 * each GET it receives, on any path, with its path and decoded query, and answers {"code":0,"message":"ok"}.
 * GET /sent shows what was recorded, oldest first: [{"time":..., "path":..., "query":{name: value}}]. In memory.
 * Usage: java -jar stub-sms.jar [port] [bind address] (defaults 9700, 127.0.0.1).
 */
package com.bravara.stubs.sms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.concurrent.Executors;

public class SmsServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final ArrayNode sent = JSON.createArrayNode();

    public static void main(String[] args) throws IOException {
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9700;
        SmsServer sms = new SmsServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 64);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", sms::handle);
        http.start();
        System.out.println("SMS gateway replacement listening on " + address + ":" + port + " (GET /sent shows what it got)");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod())) {
            reply(ex, 405, JSON.createObjectNode().put("code", 405).put("message", "only GET is served"));
        } else if ("/sent".equals(path)) {
            synchronized (sent) {
                reply(ex, 200, sent);
            }
        } else {
            ObjectNode entry = JSON.createObjectNode().put("time", Instant.now().toString()).put("path", path);
            ObjectNode query = entry.putObject("query");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null && !raw.isEmpty()) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            synchronized (sent) {
                sent.add(entry);
            }
            System.out.println("SMS " + entry);
            reply(ex, 200, JSON.createObjectNode().put("code", 0).put("message", "ok"));
        }
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
