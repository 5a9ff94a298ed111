/*
 * STAND-IN for the Docker Engine API (a server that commands other machines is not rebuilt). It answers exactly the
 * calls of devops' ContainerController, over three containers it holds in memory (bravara-gateway and bravara-redis
 * running, bravara-nginx exited): GET /containers/json (all=1 lists stopped ones too) and
 * POST /containers/{name or id}/{start|stop|restart|kill|pause|unpause}, which change the container's state as the
 * Engine does (204; 304 when already started or stopped; 409 to kill, pause or unpause a container in the wrong
 * state; 404 {"message":"No such container: ..."}). A /vX.Y version prefix is accepted. Nothing is run.
 * Usage: java -jar stub-docker.jar [port] [bind address] (defaults 2375, 127.0.0.1).
 */
package com.bravara.stubs.docker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DockerServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern VERSION = Pattern.compile("^/v\\d+\\.\\d+(/.*)$");
    private static final Pattern OPERATION = Pattern.compile("^/containers/([^/]+)/([a-z]+)$");
    private final List<Container> containers = new ArrayList<>();

    static class Container {
        final String id, name, image, command;
        final int port;
        final long created = System.currentTimeMillis() / 1000;
        String state;
        long since = created;
        int exitCode;

        Container(String name, String image, String command, int port, String state) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x", b));
            this.id = hex.toString();
            this.name = name;
            this.image = image;
            this.command = command;
            this.port = port;
            this.state = state;
        }

        void set(String state, int exitCode) {
            this.state = state;
            this.exitCode = exitCode;
            this.since = System.currentTimeMillis() / 1000;
        }

        String status() {
            long seconds = System.currentTimeMillis() / 1000 - since;
            // Only seconds and minutes are ever counted, so an hour shows as "60 minutes" and 60
            // to 119 seconds shows as "1 minute". The Engine's Status text says "About a minute"
            // in that range and goes on to hours and days.
            String ago = seconds < 60 ? seconds + " seconds" : seconds / 60 + (seconds < 120 ? " minute" : " minutes");
            switch (state) {
                case "running": return "Up " + ago;
                case "paused": return "Up " + ago + " (Paused)";
                default: return "Exited (" + exitCode + ") " + ago + " ago";
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
        DockerServer docker = new DockerServer();
        docker.containers.add(new Container("bravara-gateway", "bravara/gateway:1.0.0", "java -jar /app.jar", 8200, "running"));
        docker.containers.add(new Container("bravara-redis", "redis:6", "redis-server", 6379, "running"));
        docker.containers.add(new Container("bravara-nginx", "nginx:1.19", "nginx -g 'daemon off;'", 80, "exited"));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, port), 64);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", docker::handle);
        http.start();
        System.out.println("Docker Engine API stand-in listening on " + address + ":" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Matcher versioned = VERSION.matcher(path);
        if (versioned.matches()) path = versioned.group(1);
        Matcher op = OPERATION.matcher(path);
        synchronized (this) {
            if ("GET".equals(method) && path.equals("/containers/json")) {
                String query = ex.getRequestURI().getQuery();
                boolean all = query != null && query.matches("(.*&)?all=(1|true)(&.*)?");
                ArrayNode list = JSON.createArrayNode();
                for (Container c : containers) {
                    if (all || !"exited".equals(c.state)) list.add(json(c));
                }
                reply(ex, 200, list);
            } else if ("POST".equals(method) && op.matches()) {
                Container c = find(op.group(1));
                if (c == null) {
                    reply(ex, 404, message("No such container: " + op.group(1)));
                } else {
                    operate(ex, c, op.group(2));
                }
            } else {
                reply(ex, 404, message("page not found"));
            }
        }
    }

    private void operate(HttpExchange ex, Container c, String operation) throws IOException {
        boolean running = !"exited".equals(c.state);
        switch (operation) {
            case "start":
                if (running) { reply(ex, 304, null); return; }
                c.set("running", 0);
                break;
            case "stop":
                if (!running) { reply(ex, 304, null); return; }
                c.set("exited", 0);
                break;
            case "restart":
                c.set("running", 0);
                break;
            case "kill":
                if (!running) { reply(ex, 409, message("Container " + c.id + " is not running")); return; }
                c.set("exited", 137);
                break;
            case "pause":
            case "unpause":
                boolean pause = operation.equals("pause");
                if (!c.state.equals(pause ? "running" : "paused")) {
                    reply(ex, 409, message("Container " + c.id + (pause ? " is not running" : " is not paused")));
                    return;
                }
                c.state = pause ? "paused" : "running";
                break;
            default:
                reply(ex, 404, message("page not found"));
                return;
        }
        reply(ex, 204, null);
    }

    private Container find(String nameOrId) {
        Container byPrefix = null;
        int prefixed = 0;
        for (Container c : containers) {
            if (c.name.equals(nameOrId) || c.id.equals(nameOrId)) return c;
            if (c.id.startsWith(nameOrId)) { byPrefix = c; prefixed++; }
        }
        // When an ID prefix fits more than one container, this returns null and the caller answers
        // 404 No such container, whereas the Engine reports such a prefix as ambiguous.
        return prefixed == 1 ? byPrefix : null;
    }

    private static ObjectNode json(Container c) {
        ObjectNode n = JSON.createObjectNode();
        n.put("Id", c.id);
        n.putArray("Names").add("/" + c.name);
        n.put("Image", c.image);
        // The image ID is built from the container's own ID, its first 32 hex digits twice, so two
        // containers of one image still show different image IDs; in the Engine this field is the
        // image's digest.
        n.put("ImageID", "sha256:" + c.id.substring(0, 32) + c.id.substring(0, 32));
        n.put("Command", c.command);
        n.put("Created", c.created);
        n.putArray("Ports").addObject().put("PrivatePort", c.port).put("Type", "tcp");
        n.putObject("Labels");
        n.put("State", c.state);
        n.put("Status", c.status());
        n.putObject("HostConfig").put("NetworkMode", "default");
        n.putObject("NetworkSettings").putObject("Networks");
        n.putArray("Mounts");
        return n;
    }

    private static ObjectNode message(String text) {
        return JSON.createObjectNode().put("message", text);
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
