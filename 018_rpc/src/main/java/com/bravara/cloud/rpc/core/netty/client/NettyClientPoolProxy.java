/*
 * One pooled Netty connection to an RPC server. The constructor connects with a pipeline that
 * encodes outgoing RpcRequest frames, decodes incoming RpcResponse frames and passes them to
 * NettyClientHandler. send only writes the request; the response comes back through that handler,
 * not as a return value. close releases both the channel and the event loop group the connection
 * owns.
 */
package com.bravara.cloud.rpc.core.netty.client;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.netty.codec.NettyDecoder;
import com.bravara.cloud.rpc.core.netty.codec.NettyEncoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Netty 客户端连接: encodes RpcRequest and hands each decoded RpcResponse to NettyClientHandler.
 */
public class NettyClientPoolProxy {
    /**
     * Each connection owns a single-thread event loop, so close must shut it down or the thread
     * outlives the connection.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel channel;

    public NettyClientPoolProxy(String host, int port, Serializer serializer) throws InterruptedException {
        try {
            // sync blocks until the connect completes and throws its failure here.
            channel = new Bootstrap().group(group)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel channel) {
                            // Encoder, decoder, then handler. Outgoing writes pass only through
                            // the encoder, and each frame the decoder reads reaches the handler as
                            // an RpcResponse.
                            channel.pipeline()
                                    .addLast(new NettyEncoder(RpcRequest.class, serializer))
                                    .addLast(new NettyDecoder(RpcResponse.class, serializer))
                                    .addLast(new NettyClientHandler());
                        }
                    })
                    .connect(host, port).sync().channel();
        } catch (Exception e) {
            // A failed connect would otherwise leave the event loop thread running with nothing to
            // close it.
            group.shutdownGracefully();
            // Precise rethrow lets the constructor declare only InterruptedException.
            throw e;
        }
    }

    public void send(RpcRequest request) throws InterruptedException {
        // Blocks until the write finishes and throws if the write failed; it does not wait for the
        // reply.
        channel.writeAndFlush(request).sync();
    }

    public boolean isActive() {
        return channel.isActive();
    }

    public void close() {
        channel.close();
        group.shutdownGracefully();
    }
}
