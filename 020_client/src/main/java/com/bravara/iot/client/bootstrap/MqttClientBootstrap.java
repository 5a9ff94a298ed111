/*
 * Configures a Netty TCP client for MQTT: addClient attaches the MqttClient, and init creates a
 * new event loop group and a Bootstrap whose channels get an optional keep-alive idle handler, the
 * loaded MQTT handlers, then a client handler. The attached client is read when each channel is
 * initialised and by the connect listener in start, so addClient must come before start.
 */
package com.bravara.iot.client.bootstrap;

import com.bravara.iot.client.MqttClient;
import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.handler.MqttClientChannelHandler;
import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.mqtt.MqttConnectOptions;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MqttClientBootstrap extends BaseBootstrap {
    public MqttClientBootstrap(NettyProperties config) {
        super(config);
    }

    /**
     * Returns this so it chains into start.
     */
    public MqttClientBootstrap addClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
        return this;
    }

    @Override
    public Bootstrap init() {
        // Stored for close in the base class.
        group = new NioEventLoopGroup(config.getWorkThread(), new DefaultThreadFactory("CLIENT_"));

        final MqttConnectOptions options = config.getMqtt();
        return new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, options.getTimeout() * 1000)
                // The handler that manages the I/O events
                .handler(new ChannelInitializer<SocketChannel>() {
                    // Runs once for each new channel.
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // fire writer-idle events at the keep-alive interval
                        if (options.getKeepAliveInterval() > 0)
                            ch.pipeline().addLast((new IdleStateHandler(
                                    0, options.getKeepAliveInterval(), 0, TimeUnit.SECONDS)
                            ));

                        // Added in list order after the idle handler, ahead of the client handler.
                        List<ChannelHandler> mqttChannelHandlers = SimpleHandlerLoader.getMqttChannelHandlers();
                        mqttChannelHandlers.forEach(handler -> {
                            ch.pipeline().addLast(handler);
                        });

                        // Without an attached client the pipeline ends at the loaded handlers.
                        if (mqttClient != null)
                            ch.pipeline().addLast(new MqttClientChannelHandler(options, mqttClient));
                    }
                });
    }

}
