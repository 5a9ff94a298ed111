/*
 * Shared setup for the RPC tests. It holds the consumer application with its references, a handle
 * that starts and stops a provider JVM, and the argument lists for ZooKeeper runs. It also has
 * polling helpers that wait until discovery lists a service on a given port. Every started
 * application gets the common arguments first. Waiting is by polling every 250 ms up to a
 * deadline, failing the test when it passes.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.rpc.ProviderApp.Api;
import com.bravara.cloud.rpc.ProviderApp.EchoApi;
import com.bravara.cloud.rpc.ProviderApp.Message;
import com.bravara.cloud.rpc.ProviderApp.PayApi;
import com.bravara.cloud.rpc.ProviderApp.StockApi;
import com.bravara.cloud.rpc.ProviderApp.Type;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.RpcReference;
import com.bravara.cloud.rpc.registry.DiscoveryClient;
import com.bravara.cloud.rpc.transaction.annotation.TxStart;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

/**
 * Both ends of the tests: the consumer application, run in the test JVM, and the provider
 * (ProviderApp), run in a JVM of its own as a service would be.
 */
final class RpcTests {
    /**
     * The ZooKeeper address both ends use in ZooKeeper runs.
     */
    static final String ZOOKEEPER = "127.0.0.1:2181";
    /**
     * The hosts both ends reach; no database (the shared module brings JDBC and JPA).
     */
    private static final String[] COMMON = {"--spring.main.banner-mode=off", "--spring.redis.host=127.0.0.1",
            "--spring.cloud.consul.host=127.0.0.1", "--spring.cloud.consul.port=9500",
            "--spring.autoconfigure.exclude=org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration,"
                    + "org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration"};

    @EnableAutoConfiguration
    @EnableRpcAutoConfiguration
    @Import(Shop.class)
    public static class ConsumerApp {
        /**
         * Each reference is filled with a remote proxy at startup; the tests call these directly.
         */
        @RpcReference
        EchoApi echoApi;
        @RpcReference
        StockApi stockApi;
    }

    /**
     * With ProviderApp, order logs a reserve and then always fails in pay, so it tests the
     * transaction's cancel path.
     */
    public static class Shop {
        @RpcReference
        private StockApi stockApi;
        @RpcReference
        private PayApi payApi;

        @TxStart
        public void order(String id) {
            stockApi.reserve(id);
            payApi.pay(id);
        }
    }

    /**
     * A provider JVM, ready once its RPC port answers (registration comes before the listener).
     */
    static final class Provider implements AutoCloseable {
        private final Process process;

        Provider(String name, int port, String... args) throws IOException {
            // The child uses this JVM's java binary and class path, so it runs the same compiled
            // classes; -Xmx384m caps its heap.
            List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                    "-Xmx384m", "-cp", System.getProperty("java.class.path")));
            // Copies this JVM's --add-opens options so the child opens the same modules.
            ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                    .filter(arg -> arg.startsWith("--add-opens")).forEach(command::add);
            command.add(ProviderApp.class.getName());
            // The common arguments come first, then the caller's, then the RPC port.
            command.addAll(Arrays.asList(args(args)));
            command.add("--rpc.registry.port=" + port);
            // Output and errors both go to target/<name>.log, the file the failure message points
            // to.
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("target/" + name + ".log")).start();
            await(() -> {
                // A provider that died fails at once with the log file's name instead of waiting
                // out the 120 s.
                assertThat(process.isAlive()).as("provider exited, see target/%s.log", name).isTrue();
                // Readiness is a TCP connect that succeeds once the RPC port is listening.
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }, 120);
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            // Waits at most 30 s for exit and returns either way.
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    static String[] zkProvider(String path, String... args) {
        // The caller's arguments come first. The provider runs without a web server and without
        // Consul, and registers itself in ZooKeeper under path.
        return concat(args, "--spring.main.web-application-type=none", "--spring.cloud.consul.enabled=false",
                "--rpc.path=" + path, "--rpc.registry.zookeeper=" + ZOOKEEPER, "--rpc.registry.enable=true");
    }

    static String[] zkConsumer(String path, String... args) {
        // Consul is disabled here, and ZooKeeper is named through rpc.zookeeper, not
        // rpc.registry.zookeeper as the provider has it.
        return concat(args, "--spring.cloud.consul.enabled=false", "--rpc.path=" + path, "--rpc.zookeeper=" + ZOOKEEPER);
    }

    static ConfigurableApplicationContext consumer(String... args) {
        // The consumer runs in the test JVM with no web server, after the common arguments.
        return new SpringApplicationBuilder(ConsumerApp.class).web(WebApplicationType.NONE).run(args(args));
    }

    /**
     * The consumer's references, once its discovery lists the echo service on the provider's port.
     */
    static ConsumerApp discovered(ConfigurableApplicationContext consumer, int port) {
        DiscoveryClient discovery = consumer.getBean(DiscoveryClient.class);
        // Waits up to 60 s for the echo service on this port, the first service the tests call.
        await(() -> lists(discovery, EchoApi.class.getName(), port), 60);
        return consumer.getBean(ConsumerApp.class);
    }

    /**
     * What admin's RpcController shows and does: the list of providers, and removing one (the
     * spare service, exported as java.lang.Runnable).
     */
    static void listsAndDeregisters(ConfigurableApplicationContext consumer, int port) {
        DiscoveryClient discovery = consumer.getBean(DiscoveryClient.class);
        // The spare service is listed under its interface name, java.lang.Runnable.
        String spare = Runnable.class.getName();
        await(() -> lists(discovery, spare, port), 30);

        discovery.deregister(spare);
        // The spare must be gone while echo is still listed, so deregister removed just the one
        // service.
        await(() -> !discovery.getServiceAddresses().containsKey(spare) && lists(discovery, EchoApi.class.getName(), port), 30);
    }

    /**
     * The cache is cleared and filled again on each refresh, so it is read until it settles.
     */
    private static boolean lists(DiscoveryClient discovery, String name, int port) {
        // An absent name gives an empty set, and so false, instead of a null.
        return discovery.getServiceAddresses().getOrDefault(name, Collections.emptySet()).stream()
                .anyMatch(address -> address.endsWith(":" + port));
    }

    static void await(BooleanSupplier condition, int seconds) {
        // Multiplying by 1000L keeps the product in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so it runs at least once even with zero
        // seconds.
        while (!condition.getAsBoolean()) {
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) fail("not within %d s", seconds);
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, because BooleanSupplier-based waits declare
                // no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    static int freePort() throws IOException {
        // Port 0 asks the OS for a free port. The socket is closed on return, so the provider can
        // bind the port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Message message() {
        // A new message on each call. The fixed Date(1000) makes two calls compare equal, so echo
        // results can be checked against message().
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Tenant", "t1");
        return new Message().setId("m1").setType(Type.UPDATE).setApi(new Api().setPath("/users/{id}").setTimeout(3000)
                .setCreated(new Date(1_000L)).setMethods(new ArrayList<>(Arrays.asList("GET", "POST"))).setHeaders(headers));
    }

    private static String[] args(String[] args) {
        // The common arguments come first, ahead of the caller's.
        return concat(COMMON, args);
    }

    private static String[] concat(String[] first, String... second) {
        // Keeps order: all of first, then all of second.
        return Stream.concat(Arrays.stream(first), Arrays.stream(second)).toArray(String[]::new);
    }
}
