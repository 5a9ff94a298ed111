/*
 * Configures a Netty TCP client for the custom protocol: init creates a new event loop group,
 * stores it for close, and returns a Bootstrap whose channels get an optional keep-alive idle
 * handler, the loaded TCP handlers, a one-minute writer-idle handler and the custom channel
 * handler, in that order.
 */
package com.bravara.iot.client.bootstrap;

import com.bravara.iot.client.config.NettyProperties;
import com.bravara.iot.client.handler.CustomClientChannelHandler;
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

public class CustomClientBootstrap extends BaseBootstrap {
    public CustomClientBootstrap(NettyProperties config) {
        super(config);
    }

    @Override
    public Bootstrap init() {
        // Stored in the base field so close shuts down this group; each init makes a new one.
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

                        // custom protocol handlers
                        List<ChannelHandler> handlers = SimpleHandlerLoader.getTcpHandlers();
                        // Placed after the loaded handlers, so writer-idle events after a minute
                        // without writes reach the channel handler.
                        handlers.add(new IdleStateHandler(0, 1, 0, TimeUnit.MINUTES));
                        handlers.add(new CustomClientChannelHandler());

                        // List order becomes pipeline order; the channel handler stays last.
                        handlers.forEach(handler -> {
                            ch.pipeline().addLast(handler);
                        });
                    }
                });
    }

}
