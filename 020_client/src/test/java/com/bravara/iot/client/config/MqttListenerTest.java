/*
 * Checks two things. Classes marked @MqttListener must get exactly the topics in their annotation,
 * through the MqttClient bean that Spring Boot auto-configuration creates. With no properties set,
 * that auto-configuration must create no client bean. Recorder queues each arrived topic.
 * ListenerA and ListenerB become beans through App's @Import, and the test publishes through the
 * client bean and then drains each listener's queue.
 */
package com.bravara.iot.client.config;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.annotation.MqttClientAutoConfiguration;
import com.bravara.iot.client.config.annotation.MqttListener;
import com.bravara.iot.client.service.MqttCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Against mosquitto on 127.0.0.1:1883; the client comes from the auto-configuration that
 * META-INF/spring.factories registers.
 */
class MqttListenerTest {
    abstract static class Recorder extends MqttCallback {
        final BlockingQueue<String> topics = new LinkedBlockingQueue<>();

        @Override
        protected void messageArrived(String topic, String payload) {
            // Only the topic is recorded; the payload plays no part in the assertions.
            topics.add(topic);
        }

        @Override
        protected void exceptionCaught(Throwable cause) {
        }

        /**
         * Returns up to count topics and stops at the first 5 s gap, so a missing delivery shows
         * up as a shorter list.
         */
        List<String> take(int count) throws InterruptedException {
            List<String> taken = new ArrayList<>();
            for (String topic; taken.size() < count && (topic = topics.poll(5, TimeUnit.SECONDS)) != null; )
                taken.add(topic);
            return taken;
        }
    }

    /**
     * "#" matches any depth below /listener/a, so this listener should get "/listener/a/x" and
     * "/listener/a/b" but nothing under /listener/c.
     */
    @MqttListener(topic = "/listener/a/#")
    static class ListenerA extends Recorder {
    }

    /**
     * "+" matches exactly one level, so "/listener/c/b" and "/listener/a/b" match but
     * "/listener/c/b/d" does not. "/listener/none" is never published.
     */
    @MqttListener(topic = {"/listener/+/b", "/listener/none"})
    static class ListenerB extends Recorder {
    }

    @Configuration
    @EnableAutoConfiguration
    @Import({ListenerA.class, ListenerB.class})
    static class App {
    }

    @Test
    void eachListenerReceivesItsTopicsThroughTheAutoConfiguredClient() throws Exception {
        // Settings go in as --netty.mqtt.* arguments, and WebApplicationType.NONE keeps the
        // context from starting a web server.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE)
                .run("--netty.mqtt.host=127.0.0.1", "--netty.mqtt.port=1883", "--netty.mqtt.timeout=5",
                        "--netty.mqtt.keep-alive-interval=30", "--netty.mqtt.retry-interval=1")) {
            MqttClient client = context.getBean(MqttClient.class);
            // "1" should reach A only, "2" B only, "3" neither, and "4" both.
            client.publish("/listener/a/x", "1", 1);
            client.publish("/listener/c/b", "2", 1);
            client.publish("/listener/c/b/d", "3", 1);
            client.publish("/listener/a/b", "4", 1);
            // in order on one connection: a wrong match of an earlier topic would come before the last
            assertEquals(Arrays.asList("/listener/a/x", "/listener/a/b"), context.getBean(ListenerA.class).take(2));
            assertEquals(Arrays.asList("/listener/c/b", "/listener/a/b"), context.getBean(ListenerB.class).take(2));
        }
    }

    @Test
    void noClientWithoutBrokerHost() {
        // The runner loads only the auto-configuration and sets no properties, so there is no
        // broker host and the client bean must be absent.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MqttClientAutoConfiguration.class))
                .run(context -> assertThat(context).doesNotHaveBean(MqttClient.class));
    }
}
