package com.bravara.stubs.custom;

import com.bravara.iot.common.bootstrap.SimpleHandlerLoader;
import com.bravara.iot.common.model.custom.BaseMessage;
import com.bravara.iot.common.model.custom.HeartMessage;
import com.bravara.iot.common.model.custom.LoginMessage;
import com.bravara.iot.common.model.custom.SystemMessage;
import com.bravara.iot.common.model.enums.MessageType;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, not a product server: a minimal server of the custom TCP protocol that the 020_client
 * CustomClientBootstrap speaks, since no real server of that protocol exists anywhere. It uses the
 * client's own codec (SimpleHandlerLoader.getTcpHandlers()) on 127.0.0.1 and
 * - answers a LoginMessage with a LOGIN_RESPONSE frame, then a SystemMessage "welcome <username>";
 * - counts each HeartMessage and answers it with a SystemMessage "heartbeat <n>".
 * Run (port 7100 unless given):
 * mvn -q -pl 020_client test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.bravara.stubs.custom.CustomServer -Dexec.args=7100
 */
public class CustomServer {
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final AtomicInteger heartbeats = new AtomicInteger();

    /**
     * Binds 127.0.0.1:port (0 picks a free port) and returns the bound port.
     */
    public int start(int port) {
        Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        SimpleHandlerLoader.getTcpHandlers().forEach(ch.pipeline()::addLast);
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<BaseMessage>() {
                            @Override
                            protected void channelRead0(ChannelHandlerContext ctx, BaseMessage msg) {
                                if (msg instanceof LoginMessage) {
                                    ctx.write(new BaseMessage(MessageType.LOGIN_RESPONSE.getValue()));
                                    ctx.writeAndFlush(new SystemMessage("welcome " + ((LoginMessage) msg).username()));
                                } else if (msg instanceof HeartMessage) {
                                    ctx.writeAndFlush(new SystemMessage("heartbeat " + heartbeats.incrementAndGet()));
                                }
                            }
                        });
                    }
                }).bind("127.0.0.1", port).syncUninterruptibly().channel();
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    public void close() {
        group.shutdownGracefully();
    }

    public static void main(String[] args) {
        int port = new CustomServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 7100);
        System.out.println("Custom protocol stand-in server on 127.0.0.1:" + port);
    }
}
