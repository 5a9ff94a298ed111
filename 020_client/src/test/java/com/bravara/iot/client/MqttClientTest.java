/*
 * Runs MqttClient against a live broker. Each test builds a client through client(), which
 * connects at once. The callback turns every delivered message into "topic=payload" in the shared
 * received queue, and take() reads those strings back so the test can compare their order and
 * content. The random topic prefix keeps runs and tests apart, and every test calls destroy in
 * finally so a failed assertion leaves no connection open. The reconnect test also starts and
 * kills its own broker process through broker().
 */
package com.bravara.iot.client;

import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.service.MqttCallback;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.iot.common.model.mqtt.SubscribeMessage;
import com.bravara.iot.common.service.mqtt.MessageRequest;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against mosquitto on 127.0.0.1:1883 (anonymous); the reconnect test runs its own mosquitto on 1884.
 */
class MqttClientTest {
    /**
     * The client's callback thread adds to this queue while the test thread polls it with a
     * timeout, so the queue must be a blocking, thread-safe one.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * JUnit 5 makes a new instance per test method and per parameterized invocation, so each one
     * gets its own prefix and never sees another's retained or late messages.
     */
    private final String topic = "/test/" + UUID.randomUUID();

    /**
     * The topics are handed to the client before connect(), so they are subscribed as part of
     * connecting. When none are given, the test subscribes by hand later. A retryMaxAttempts of 0
     * means no retries, so a dropped link shows up as missing messages instead of being repaired.
     */
    private MqttClient client(int port, int keepAlive, int retryMaxAttempts, int qos, String... topics) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setHost("127.0.0.1");
        options.setPort(port);
        options.setTimeout(5);
        options.setKeepAliveInterval(keepAlive);
        options.setRetryInterval(1);
        options.setRetryMaxAttempts(retryMaxAttempts);
        NettyProperties properties = new NettyProperties();
        properties.setMqtt(options);
        // The callback is set before connect() so that nothing delivered right after the
        // connect-time subscription is lost.
        MqttClient client = new MqttClient(properties).topic(topics).mqttQoS(qos).callback(new MqttCallback() {
            @Override
            protected void messageArrived(String topic, String payload) {
                received.add(topic + "=" + payload);
            }

            @Override
            protected void exceptionCaught(Throwable cause) {
            }
        });
        client.connect();
        return client;
    }

    /**
     * Returns up to count messages and stops at the first 5 s gap, so the assertion shows what did
     * arrive. For example, if only 12 of 15 come, the 13th poll times out and the list holds 12
     * entries.
     */
    private List<String> take(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (String message; messages.size() < count && (message = received.poll(5, TimeUnit.SECONDS)) != null; )
            messages.add(message);
        return messages;
    }

    /**
     * 30 messages, in two batches within mosquitto's 20 in-flight QoS 1/2 messages per client:
     * the second batch arrives only if every PUBACK, or PUBREC-PUBREL-PUBCOMP, flow of the first
     * completed in both directions.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2})
    void subscribesOnConnectAndReceivesEachQos(int qos) throws Exception {
        MqttClient client = client(1883, 30, 0, qos, topic + "/#");
        try {
            for (int batch = 0; batch < 2; batch++) {
                // The "/#" wildcard subscription covers topic + "/a". Each batch of 15 stays under
                // the broker's in-flight limit on its own.
                for (int i = 0; i < 15; i++) client.publish(topic + "/a", "m" + i, qos);
                assertEquals(IntStream.range(0, 15).mapToObj(i -> topic + "/a=m" + i).collect(Collectors.toList()),
                        take(15));
            }
            // Any extra delivery after the 30 messages, such as a QoS 1 redelivery, would show up
            // here within 300 ms.
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            client.destroy();
        }
    }

    @Test
    void publishesRetainedAndUnsubscribes() throws Exception {
        MqttClient client = client(1883, 30, 0, 0);
        try {
            // Published before any subscription, so it can only arrive as the retained copy the
            // broker sends on subscribing; that is why it comes first in the expected list.
            client.publish(topic, "retained", true, 1);
            client.subscribe(new SubscribeMessage().topicName(topic).mqttQoS(1),
                    new SubscribeMessage().topicName(topic + "/end").mqttQoS(1));
            client.publish(topic, "plain");
            client.unsubscribe(topic);
            // The "/end" message published next acts as a marker. On one connection, a leak from a
            // failed unsubscribe would arrive before it and shift the list.
            client.publish(topic, "after unsubscribe", 1);
            client.publish(topic + "/end", "end");
            assertEquals(Arrays.asList(topic + "=retained", topic + "=plain", topic + "/end=end"), take(3));
        } finally {
            // An empty retained payload clears the topic's retained message, so the broker keeps
            // nothing from this run.
            client.publish(topic, "", true);
            client.destroy();
        }
    }

    /**
     * No retries: if no PINGREQ went out, mosquitto closes the link once 1.5 keep-alive periods
     * have passed (it checks every few seconds: about 6 s here), and the last message never arrives.
     */
    @Test
    void pingsWhenIdle() throws Exception {
        MqttClient client = client(1883, 1, 0, 1, topic);
        try {
            // 9 s covers the broker's roughly 6 s disconnect check with margin, so a missing
            // PINGREQ would already have closed the link.
            Thread.sleep(9000);
            client.publish(topic, "still connected", 1);
            assertEquals(Arrays.asList(topic + "=still connected"), take(1));
        } finally {
            client.destroy();
        }
    }

    @Test
    void packetIdsStayWithin1To65535() {
        // The loop makes 65536 calls, one more than the 65535 valid ids. Whatever state the shared
        // static generator starts in, it must pass the top of the range and wrap, and no id of 0
        // or above 0xFFFF may appear.
        for (int i = 0; i <= 0xFFFF; i++) {
            int id = MessageRequest.idGenerator.nextId();
            assertTrue(id >= 1 && id <= 0xFFFF, "packet id " + id);
        }
    }

    /**
     * Broker down for 1.5 s: the first attempt fails, the second reconnects and resubscribes. Down
     * for longer than retryMaxAttempts (2) intervals: the client gives up and stays away.
     */
    @Test
    void reconnectsUpToRetryMaxAttemptsThenGivesUp() throws Exception {
        // The broker must already be listening, because client() connects immediately.
        Process broker = broker();
        MqttClient client = client(1884, 30, 2, 1, topic);
        try {
            broker.destroy();
            // waitFor makes sure the old process has exited and freed port 1884 before the down
            // time is counted.
            broker.waitFor();
            Thread.sleep(1500);
            broker = broker();
            Thread.sleep(2000);
            client.publish(topic, "reconnected", 1);
            assertEquals(Arrays.asList(topic + "=reconnected"), take(1));

            broker.destroy();
            broker.waitFor();
            // 4.5 s down is more than two retries 1 s apart, so every attempt hits a closed port.
            // The next 2.5 s with the broker up shows that the client does not reconnect late.
            Thread.sleep(4500);
            broker = broker();
            Thread.sleep(2500);
            client.publish(topic, "gave up", 1);
            // The publish may fail silently on the dead link; the test checks only that nothing
            // comes back.
            assertNull(received.poll(1, TimeUnit.SECONDS));
        } finally {
            client.destroy();
            // Only the latest process is still alive here; the earlier ones were destroyed and
            // waited for above.
            broker.destroy();
        }
    }

    /**
     * Starts mosquitto on 1884 and probes it with a TCP connect every 100 ms, up to 50 times
     * (about 5 s). The first connect that succeeds proves the broker is accepting connections.
     */
    private static Process broker() throws Exception {
        Process process = new ProcessBuilder("mosquitto", "-p", "1884").start();
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("127.0.0.1", 1884)) {
                return process;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("mosquitto did not start on 1884");
    }
}
