/*
 * Checks the Hessian and Protostuff serializers end to end. Each run starts a provider and a
 * consumer found through ZooKeeper, with the same serializer on both sides. It then checks a bean
 * round trip, a void call and a remote exception.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.ProviderApp.EchoApi;
import com.bravara.cloud.rpc.RpcTests.Provider;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.exception.RpcServiceException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.assertThatCode;

/**
 * The other serializers, both ends set alike (JSON, the default, is what the other tests run on):
 * a bean argument and result, a void result and an exception.
 */
class RpcSerializerTest {

    /**
     * Runs once per named serializer type, each with its own provider JVM.
     */
    @ParameterizedTest
    @EnumSource(value = Serializer.Type.class, names = {"HESSIAN", "PROTOSTUFF"})
    void carriesArgumentsResultsAndErrors(Serializer.Type type) throws Exception {
        int port = RpcTests.freePort();
        // A separate ZooKeeper path per type, so a run never sees another run's registrations.
        String path = "/bravara-rpc-test-" + type;
        String serializer = "--rpc.serializer=" + type;
        // Try-with-resources closes the consumer first, then the provider.
        try (Provider ignored = new Provider("provider-" + type, port, RpcTests.zkProvider(path, serializer));
             ConfigurableApplicationContext consumer = RpcTests.consumer(RpcTests.zkConsumer(path, serializer))) {
            // Returns only after discovery lists the echo service on this run's port.
            EchoApi echo = RpcTests.discovered(consumer, port).echoApi;

            assertThat(echo.echo(RpcTests.message())).isEqualTo(RpcTests.message());
            // A void call must not fail on an empty result.
            assertThatCode(() -> echo.refresh(RpcTests.message())).doesNotThrowAnyException();
            // The provider's IllegalStateException arrives as RpcServiceException with the same
            // message "boom".
            assertThatThrownBy(() -> echo.fail("boom")).isInstanceOf(RpcServiceException.class).hasMessage("boom");
        }
    }

    @Test
    void requestWithoutSerializerPrints() {
        // toString must work on a request built without a serializer and list its parameters.
        assertThat(new RpcRequest().parameters(new Object[]{"a"}).toString()).contains("parameters=[a]");
    }
}
