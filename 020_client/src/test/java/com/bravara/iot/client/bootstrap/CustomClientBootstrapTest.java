/*
 * Tests the custom TCP client in two ways. One test starts a CustomServer, connects a
 * CustomClientBootstrap to it, and reads the handler's log through a Logback ListAppender to check
 * the login, the subscription messages and the heartbeats in order. The other pushes each message
 * kind through two EmbeddedChannels built from SimpleHandlerLoader's TCP handlers, encoding on one
 * and decoding on the other, and checks that every field survives.
 */
package com.bravara.iot.client.bootstrap;

import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.handler.CustomClientChannelHandler;
import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.Message;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;
import com.bravara.iot.common.model.enums.TermType;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;
import com.bravara.stubs.custom.CustomServer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The custom TCP client against the stand-in server of stubs/custom-server, started here.
 */
class CustomClientBootstrapTest {
    @Test
    void logsInSendsHeartbeatsAndReceivesSystemMessages() throws Exception {
        // Capturing the handler's own logger at DEBUG is how the test sees what the client
        // received, because the ">>>" lines are logged there.
        Logger logger = (Logger) LoggerFactory.getLogger(CustomClientChannelHandler.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        CustomServer server = new CustomServer();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setHost("127.0.0.1");
        // The server is started on port 0 and the port that start returns is passed to the client.
        options.setPort(server.start(0));
        options.setTimeout(10);
        // A keep-alive of 1 makes heartbeats frequent enough for two to arrive within the 5 s
        // poll.
        options.setKeepAliveInterval(1);
        NettyProperties properties = new NettyProperties();
        properties.setMqtt(options);
        CustomClientBootstrap bootstrap = new CustomClientBootstrap(properties);
        bootstrap.setInitMessage(true);
        try {
            bootstrap.start();
            List<String> logged = null;
            // Polls for up to 50 × 100 ms = 5 s until four lines are collected. The "writer idle"
            // lines are dropped because how many appear depends on timing.
            for (int i = 0; i < 50 && (logged == null || logged.size() < 4); i++) {
                Thread.sleep(100);
                // Logback appends under the appender's lock from Netty's threads, so the list is
                // read under the same lock to avoid racing a concurrent append.
                synchronized (appender) {
                    logged = appender.list.stream().map(ILoggingEvent::getFormattedMessage)
                            .filter(message -> !message.contains("writer idle")).collect(Collectors.toList());
                }
            }
            // If fewer than four lines arrived in time, get() throws and the test fails there.
            assertEquals(">>> login success", logged.get(0));
            assertTrue(logged.get(1).matches(">>> subscription: welcome guest-\\d+"), logged.get(1));
            assertEquals(">>> subscription: heartbeat 1", logged.get(2));
            assertEquals(">>> subscription: heartbeat 2", logged.get(3));
            assertTrue(server.heartbeats() >= 2);
        } finally {
            bootstrap.close();
            server.close();
            logger.detachAppender(appender);
        }
    }

    @Test
    void tcpCodecCarriesEveryMessageKind() {
        // getTcpHandlers is called once per channel so that the two pipelines never share handler
        // instances.
        EmbeddedChannel sender = new EmbeddedChannel(SimpleHandlerLoader.getTcpHandlers().toArray(new ChannelHandler[0]));
        EmbeddedChannel receiver = new EmbeddedChannel(SimpleHandlerLoader.getTcpHandlers().toArray(new ChannelHandler[0]));
        sender.writeOutbound(new LoginMessage().id("7").token("token-7").username("guest-7").password("secret")
                        .type(TermType.IOS.getValue()), new Message("hello"), new SystemMessage("notice"),
                new HeartMessage(), new BaseMessage(MessageType.LOGIN_RESPONSE.getValue()));
        // Every encoded buffer is moved from sender to receiver until readOutbound returns null,
        // so decoding sees exactly the encoded bytes.
        for (Object buf; (buf = sender.readOutbound()) != null; ) receiver.writeInbound(buf);

        // Messages are read back in the order they were written, so each cast below matches its
        // position in the write.
        LoginMessage login = receiver.readInbound();
        // Joining the five fields into one string makes a failure show all of them at once.
        assertEquals("7 token-7 guest-7 secret " + TermType.IOS.getValue(),
                String.join(" ", login.id(), login.token(), login.username(), login.password(), "" + login.type()));
        assertEquals("hello", ((Message) receiver.readInbound()).content());
        assertEquals("notice", ((SystemMessage) receiver.readInbound()).content());
        assertTrue(receiver.<Object>readInbound() instanceof HeartMessage);
        assertEquals(MessageType.LOGIN_RESPONSE.getValue(), receiver.<BaseMessage>readInbound().protocol());
    }
}
