/*
 * Runs a provider JVM and an in-process consumer that find each other through Consul, then calls
 * the provider and removes a service through the consumer's discovery. start launches the
 * provider, waits for its RPC port, starts the consumer and waits until discovery lists the echo
 * service. The tests share these three objects.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.rpc.RpcTests.ConsumerApp;
import com.bravara.cloud.rpc.RpcTests.Provider;
import com.bravara.cloud.rpc.util.RegistryUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Provider and consumer over Netty, found through Consul (the replacement on 127.0.0.1:9500): the
 * provider registers each RPC service when its web server is up, the consumer refreshes on the
 * catalog watch.
 */
class RpcConsulTest {
    private static Provider provider;
    private static ConfigurableApplicationContext consumer;
    private static ConsumerApp app;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The RPC port is picked here and passed to the provider, so both sides and the port
        // checks agree.
        port = RpcTests.freePort();
        // server.port=0 lets the provider's web server take any free port, apart from the RPC
        // port.
        provider = new Provider("provider-consul", port, "--server.port=0", "--spring.application.name=rpc-test-provider",
                "--rpc.registry.consul=true", "--rpc.registry.enable=true");
        // Only the consul switch is set here; the Consul host and port come from the shared
        // arguments in RpcTests.
        consumer = RpcTests.consumer("--spring.application.name=rpc-test-consumer", "--rpc.registry.consul=true");
        // Blocks until Consul discovery lists the echo service on this port, so the tests start
        // with a provider already found.
        app = RpcTests.discovered(consumer, port);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null checks cover a start that failed partway, so teardown does not throw again.
        if (consumer != null) consumer.close();
        if (provider != null) provider.close();
    }

    @Test
    void callsTheProviderThroughAReference() {
        // A fresh message compares equal to the one returned, because Message equality is by
        // value.
        assertThat(app.echoApi.echo(RpcTests.message())).isEqualTo(RpcTests.message());
    }

    @Test
    void discoveryListsProvidersAndDeregistersOne() {
        RpcTests.listsAndDeregisters(consumer, port);
    }

    @Test
    void serviceIdKeepsHyphenatedName() {
        assertThat(RegistryUtil.getKey("my-svc-10.0.0.1:9000")).isEqualTo("my-svc");
    }
}
