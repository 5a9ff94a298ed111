/*
 * Starts an RPC provider on Netty. start hands a task to the inherited executor, which binds a
 * server socket with a boss group accepting connections and a worker group serving them. Each
 * accepted channel gets a pipeline that decodes RpcRequest, encodes RpcResponse with the
 * serializer given to start, and passes requests to NettyServerHandler. The task then blocks until
 * the server channel closes and releases both groups on the way out; destroy only writes a log
 * line.
 */
package com.bravara.cloud.rpc.core.netty.server;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.server.IServer;
import com.bravara.cloud.rpc.core.netty.codec.NettyDecoder;
import com.bravara.cloud.rpc.core.netty.codec.NettyEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty 服务端
 */
public class NettyServer extends IServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    @Override
    public void start(int port, Serializer serializer) {
        executor.setDaemon(true);
        executor.execute(() -> {
            EventLoopGroup bossGroup = new NioEventLoopGroup();
            EventLoopGroup workerGroup = new NioEventLoopGroup();
            try {
                ServerBootstrap bootstrap = new ServerBootstrap();
                // Up to 128 pending connections may wait to be accepted. Accepted sockets send
                // small replies without Nagle delay and use TCP keepalive.
                bootstrap.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .option(ChannelOption.SO_BACKLOG, 128)
                        .option(ChannelOption.SO_REUSEADDR, true)
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        .childOption(ChannelOption.SO_KEEPALIVE, true)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            public void initChannel(SocketChannel channel) {
                                // Inbound bytes pass through the decoder and then the handler, and
                                // the handler's replies travel back out through the encoder.
                                channel.pipeline()
                                        .addLast(new NettyDecoder(RpcRequest.class, serializer))
                                        .addLast(new NettyEncoder(RpcResponse.class, serializer))
                                        .addLast(new NettyServerHandler());
                            }
                        });
                Channel channel = bootstrap.bind(port).sync().channel();
                log.info("RPC server start success with {} port: {}", getClass().getName(), port);
                // Blocking here keeps the finally block from shutting down the event loop groups
                // while the server is still running.
                channel.closeFuture().syncUninterruptibly();

            } catch (InterruptedException e) {
                log.error("RPC server interrupted", e);
            } finally {
                workerGroup.shutdownGracefully();
                bossGroup.shutdownGracefully();
            }
        });
    }

    @Override
    public void destroy() {
        log.info("RPC server destroy success with {}", getClass().getName());
    }
}
