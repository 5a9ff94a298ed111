package com.bravara.stubs.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.OperationException;
import com.ecwid.consul.v1.health.HealthServicesRequest;
import com.ecwid.consul.v1.health.model.HealthService;
import com.ecwid.consul.v1.kv.model.GetValue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsulServerTest {
    private ConsulServer server;
    private ConsulClient client;

    @SpringBootApplication
    static class App {
    }

    @BeforeEach
    void start() throws Exception {
        server = new ConsulServer("127.0.0.1", 0);
        client = new ConsulClient("127.0.0.1", server.port());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private ConfigurableApplicationContext app(String... props) {
        return new SpringApplicationBuilder(App.class).properties("spring.config.name=none", "server.port=0",
                "spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=" + server.port(),
                "spring.application.name=demo").properties(props).run();
    }

    @Test
    void springClientRegistersHeartbeatsIsDiscoveredAndDeregisters() throws Exception {
        ConfigurableApplicationContext demo = app("spring.cloud.consul.discovery.heartbeat.enabled=true",
                "spring.cloud.consul.discovery.heartbeat.ttl-value=2",
                "spring.cloud.consul.discovery.instance-id=demo-1");
        try (ConfigurableApplicationContext other = app("spring.cloud.consul.discovery.register=false",
                "spring.cloud.consul.discovery.query-passing=true", "spring.main.web-application-type=none")) {
            DiscoveryClient discovery = other.getBean(DiscoveryClient.class);
            await(() -> discovery.getInstances("demo").size() == 1);
            Thread.sleep(2500); // longer than the TTL: only the heartbeats keep it passing
            List<ServiceInstance> instances = discovery.getInstances("demo");
            assertEquals(1, instances.size());
            assertEquals("demo-1", instances.get(0).getInstanceId());
            assertEquals(demo.getEnvironment().getProperty("local.server.port"), "" + instances.get(0).getPort());
            assertTrue(discovery.getServices().contains("demo"));
            demo.close();
            assertTrue(discovery.getInstances("demo").isEmpty());
        } finally {
            demo.close();
        }
    }

    @Test
    void kvPutGetRecurseDelete() {
        client.setKVValue("config/application/data", "a: 1");
        client.setKVValue("config/application,dev/data", "a: 2");
        GetValue value = client.getKVValue("config/application/data").getValue();
        assertEquals("a: 1", value.getDecodedValue());
        assertEquals(2, client.getKVValues("config/").getValue().size());
        client.deleteKVValue("config/application/data");
        assertNull(client.getKVValue("config/application/data").getValue());
        client.deleteKVValues("config/");
        assertNull(client.getKVValues("config/").getValue());
    }

    @Test
    void ttlNotPassedGoesCriticalAndTcpChecksAreProbed() throws Exception {
        register("ttl", check -> check.setTtl("1s"));
        client.agentCheckPass("service:ttl");
        assertEquals(1, passing("ttl").size());
        await(() -> passing("ttl").isEmpty());
        assertEquals("critical", client.getHealthServices("ttl", false, QueryParams.DEFAULT).getValue()
                .get(0).getChecks().get(0).getStatus().name().toLowerCase());

        try (ServerSocket open = new ServerSocket(0)) {
            register("tcp", check -> {
                check.setTcp("127.0.0.1:" + open.getLocalPort());
                check.setInterval("1s");
            });
            await(() -> passing("tcp").size() == 1);
        }
        await(() -> passing("tcp").isEmpty());

        register("http", check -> {
            check.setHttp("http://127.0.0.1:" + server.port() + "/v1/status/leader");
            check.setInterval("1s");
        });
        await(() -> passing("http").size() == 1);
        assertEquals(1, client.getHealthServices("http", HealthServicesRequest.newBuilder().setTag("web")
                .setPassing(true).build()).getValue().size());
        assertTrue(client.getHealthServices("http", HealthServicesRequest.newBuilder().setTag("rpc")
                .build()).getValue().isEmpty());
        assertThrows(OperationException.class, () -> client.agentCheckPass("service:http"));
    }

    @Test
    void blockingQueryWaitsForAChange() throws Exception {
        long index = client.getCatalogServices(QueryParams.DEFAULT).getConsulIndex();
        CompletableFuture<Response<Map<String, List<String>>>> watch = CompletableFuture.supplyAsync(
                () -> client.getCatalogServices(new QueryParams(10, index)));
        Thread.sleep(300);
        assertTrue(!watch.isDone());
        register("late", check -> check.setTtl("10s"));
        Response<Map<String, List<String>>> changed = watch.get();
        assertTrue(changed.getConsulIndex() > index);
        assertTrue(changed.getValue().containsKey("late"));
    }

    private void register(String name, java.util.function.Consumer<NewService.Check> checkSetup) {
        NewService service = new NewService();
        service.setName(name);
        service.setId(name);
        service.setPort(1);
        service.setTags(java.util.Collections.singletonList("web"));
        NewService.Check check = new NewService.Check();
        checkSetup.accept(check);
        service.setCheck(check);
        client.agentServiceRegister(service);
    }

    private List<HealthService> passing(String name) {
        return client.getHealthServices(name, true, QueryParams.DEFAULT).getValue();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
