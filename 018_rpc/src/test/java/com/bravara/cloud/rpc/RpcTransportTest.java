/*
 * Starts one Mina provider that also opens an HTTP listener on a second free port, then calls its
 * echo API from two consumers in turn. The first consumer finds the provider through ZooKeeper;
 * the second has Consul disabled and goes straight to the fixed HTTP address. Both calls must
 * return the message that was sent.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.rpc.RpcTests.Provider;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The other transports: a Mina provider called by the Netty client (one framing), and the HTTP
 * listener (rpc.registry.http) called by the servlet client at a fixed address.
 */
class RpcTransportTest {

    @Test
    void callsOverMinaAndOverHttp() throws Exception {
        int port = RpcTests.freePort();
        int httpPort = RpcTests.freePort();
        String path = "/bravara-rpc-test-MINA";
        // The provider stays open across both consumer blocks, so the second call reaches the same
        // running process; try-with-resources closes it only after both consumers.
        try (Provider ignored = new Provider("provider-mina", port, RpcTests.zkProvider(path, "--rpc.protocol=MINA",
                "--rpc.registry.http=true", "--rpc.registry.http-port=" + httpPort))) {
            try (ConfigurableApplicationContext consumer = RpcTests.consumer(RpcTests.zkConsumer(path, "--rpc.protocol=MINA"))) {
                assertThat(RpcTests.discovered(consumer, port).echoApi.echo(RpcTests.message())).isEqualTo(RpcTests.message());
            }
            try (ConfigurableApplicationContext consumer = RpcTests.consumer("--spring.cloud.consul.enabled=false",
                    "--rpc.protocol=JETTY", "--rpc.server-address=http://127.0.0.1:" + httpPort + "/")) {
                assertThat(consumer.getBean(RpcTests.ConsumerApp.class).echoApi.echo(RpcTests.message()))
                        .isEqualTo(RpcTests.message());
            }
        }
    }
}
