/*
 * Shared client startup: a subclass supplies the configured Bootstrap, and start connects it to
 * the MQTT host and port, blocks until the attempt settles and returns the channel. An optional
 * login message can be sent once the channel is active, and close shuts down the event loop group
 * the subclass created.
 */
package com.bravara.iot.client.bootstrap;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.handler.MqttConnectListener;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.enums.TermType;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;

import java.util.Random;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.digest.DigestUtils;

@Slf4j
public abstract class BaseBootstrap {
    protected final NettyProperties config;
    protected EventLoopGroup group;
    protected MqttClient mqttClient;

    /**
     * When true, start sends a login message after connecting.
     */
    private boolean initMessage = false;

    public BaseBootstrap(NettyProperties config) {
        this.config = config;
    }

    private void sendMessage(Channel channel) {
        // One random id from 0 to 99 fills id, token and username, e.g. 42 gives token-42 and
        // guest-42.
        int id = new Random().nextInt(100);
        channel.writeAndFlush(new LoginMessage()
                .id(Integer.toString(id)).token("token-" + id)
                .username("guest-" + id).password(DigestUtils.md5Hex("123456"))
                .type(TermType.IOS.getValue()));
    }

    public abstract Bootstrap init();

    public Channel start() {
        MqttConnectOptions options = config.getMqtt();
        try {
            // The listener is added before sync so it sees the outcome; sync rethrows the cause of
            // a failed connect.
            ChannelFuture future = init().connect(options.getHost(), options.getPort())
                    .addListener(new MqttConnectListener(options, mqttClient))
                    .sync();

            if (initMessage && future.channel().isActive()) sendMessage(future.channel());
            log.info("IoT client listening on port [{}]", options.getPort());
            return future.channel();
        } catch (InterruptedException e) {
            // Restore the interrupt flag before wrapping the exception.
            Thread.currentThread().interrupt();
            log.error("IoT client exception: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void close() {
        log.info("IoT client shutdown");
        group.shutdownGracefully();
    }

    public void setInitMessage(boolean initMessage) {
        this.initMessage = initMessage;
    }
}
