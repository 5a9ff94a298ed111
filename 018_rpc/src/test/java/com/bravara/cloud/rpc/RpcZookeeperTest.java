/*
 * Checks calls from one shared consumer to one provider found through a ZooKeeper path used by
 * this run alone. The static consumer, provider and reference are built once in start and shared
 * by every test. start creates the consumer before the provider, so discovery has to pick up a
 * provider that registers later. Each test begins with a cleared RpcContext. stop closes both
 * contexts and then deletes the path from ZooKeeper.
 */
package com.bravara.cloud.rpc;

import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.rpc.ProviderApp.EchoApi;
import com.bravara.cloud.rpc.RpcTests.ConsumerApp;
import com.bravara.cloud.rpc.RpcTests.Provider;
import com.bravara.cloud.rpc.RpcTests.Shop;
import com.bravara.cloud.rpc.core.common.context.RpcContext;
import com.bravara.cloud.rpc.exception.RpcServiceException;
import com.bravara.cloud.rpc.transaction.bean.Participant;

import java.util.Collection;

import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static com.bravara.cloud.rpc.RpcTests.await;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Provider and consumer over Netty, found through ZooKeeper, with the default JSON serializer.
 */
class RpcZookeeperTest {
    /** A path of this run alone: the consumer starts before any provider has created it. */
    private static final String PATH = "/bravara-rpc-test-" + System.nanoTime();
    /**
     * Hash key under which the consumer's RedisHashCache parks participants whose cancel failed;
     * the transaction test clears it and then reads it.
     */
    private static final String ROLLBACK = "bravara:tx:rollback";
    private static Provider provider;
    private static ConfigurableApplicationContext consumer;
    private static ConsumerApp app;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = RpcTests.freePort();
        // The order matters: consumer first, then provider, then the lookup for the provider's
        // port, so app is taken only once the provider is running.
        consumer = RpcTests.consumer(RpcTests.zkConsumer(PATH));
        provider = new Provider("provider-zookeeper", port, RpcTests.zkProvider(PATH));
        app = RpcTests.discovered(consumer, port);
    }

    @AfterAll
    static void stop() throws Exception {
        if (consumer != null) consumer.close();
        if (provider != null) provider.close();
        // Opens a separate ZooKeeper session with a no-op watcher only to remove this run's path,
        // after both contexts are closed.
        try (ZooKeeper zk = new ZooKeeper(RpcTests.ZOOKEEPER, 5000, event -> {
        })) {
            ZKUtil.deleteRecursive(zk, PATH);
        }
    }

    @BeforeEach
    void newThreadContext() {
        // Clears RpcContext so values put by an earlier test on this thread, such as tenant, do
        // not travel with this test's calls.
        RpcContext.set(null);
    }

    @Test
    void callsTheProviderThroughAReference() {
        assertThat(app.echoApi.echo(RpcTests.message())).isEqualTo(RpcTests.message());
    }

    @Test
    void objectMethodsOfAReferenceAreAnsweredLocally() {
        // toString and equals on the reference are answered without a remote call: the string
        // starts with the interface name and '@', and a reference equals itself.
        assertThat(String.valueOf(app.echoApi)).startsWith(EchoApi.class.getName() + "@");
        assertThat(app.echoApi.equals(app.echoApi)).isTrue();
    }

    @Test
    void providerExceptionReachesTheConsumerWithItsMessage() {
        assertThatThrownBy(() -> app.echoApi.fail("boom")).isInstanceOf(RpcServiceException.class).hasMessage("boom");
    }

    @Test
    void contextTravelsToTheProviderAndBack() {
        RpcContext.put("tenant", "t1");
        assertThat(app.echoApi.context("tenant")).isEqualTo("t1");
        // The provider puts "reply" into the context, which comes back with the response into this
        // thread's RpcContext.
        assertThat(RpcContext.get("reply")).isEqualTo("from provider");
    }

    @Test
    void failedTransactionCancelsRemotelyAndParksAFailedCancelForTheRetryJob() {
        RedisHashCache<Participant> parked = CastUtils.cast(consumer.getBean(RedisHashCache.class));
        parked.clear(ROLLBACK);
        // nanoTime gives an order id unlikely to repeat between runs, so the log checks below
        // match only this test's entries.
        String id = String.valueOf(System.nanoTime());

        assertThatThrownBy(() -> consumer.getBean(Shop.class).order(id))
                .isInstanceOf(RpcServiceException.class).hasMessage("no funds");
        // The stock reservation ran and its unreserve cancel ran too, while the refund cancel has
        // not succeeded yet; that failed participant is the one parked under ROLLBACK.
        assertThat(app.stockApi.log()).contains("reserve:" + id, "unreserve:" + id).doesNotContain("refund:" + id);
        Collection<Participant> failed = parked.get(ROLLBACK, Participant.class).values();
        assertThat(failed).extracting(Participant::cancelMethod).containsExactly("refund");

        // the provider's job retries every 60 s, the first time 30 s after it started
        await(() -> app.stockApi.log().contains("refund:" + id) && parked.keys(ROLLBACK).isEmpty(), 120);
    }

    @Test
    void discoveryListsProvidersAndDeregistersOne() {
        RpcTests.listsAndDeregisters(consumer, port);
    }
}
