/*
 * Starts an RPC provider on Apache MINA. start hands the setup to the inherited executor, which
 * builds a socket acceptor, adds a thread-pool filter and then a codec filter to its chain, and
 * binds to the port. Incoming bytes are decoded into RpcRequest objects and passed to
 * MinaServerHandler. Its replies are encoded as RpcResponse with the same serializer. Once bind
 * returns the task ends, and the acceptor keeps serving on its own threads; destroy only writes a
 * log line.
 */
package com.bravara.cloud.rpc.core.mina.server;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.server.IServer;
import com.bravara.cloud.rpc.core.mina.codec.MinaDecoder;
import com.bravara.cloud.rpc.core.mina.codec.MinaEncoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mina服务端
 */
public class MinaServer extends IServer {
    private static final Logger log = LoggerFactory.getLogger(MinaServer.class);

    @Override
    public void start(int port, Serializer serializer) {
        executor.setDaemon(true);
        executor.execute(() -> {
            NioSocketAcceptor acceptor = new NioSocketAcceptor();
            ExecutorService pool = Executors.newCachedThreadPool();
            try {
                // Added before the codec, so decoding and the handler run on threads of the cached
                // pool rather than on the acceptor's I/O threads.
                acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(pool));
                // The factory builds a new decoder and encoder each time MINA asks for one, and
                // both share the serializer given to start.
                acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodecFactory() {

                    @Override
                    public ProtocolEncoder getEncoder(IoSession session) {
                        return new MinaEncoder(RpcResponse.class, serializer);
                    }

                    @Override
                    public ProtocolDecoder getDecoder(IoSession session) {
                        return new MinaDecoder(RpcRequest.class, serializer);
                    }
                }));

                acceptor.setHandler(new MinaServerHandler());
                SocketSessionConfig config = acceptor.getSessionConfig();
                config.setReuseAddress(true);
                config.setTcpNoDelay(true);
                // A linger of 0 makes a close drop unsent data and reset the connection at once.
                // The read buffer starts at 2048 bytes, and a session counts as idle after 10
                // seconds without reads or writes.
                config.setSoLinger(0);
                config.setReadBufferSize(2048);
                config.setIdleTime(IdleStatus.BOTH_IDLE, 10);
                acceptor.bind(new InetSocketAddress(port));
                log.info("RPC server start success with {} port: {}", getClass().getName(), port);

            } catch (IOException e) {
                log.error("RPC server interrupted", e);
                // Only an active acceptor is unbound; the acceptor and its pool are always released.
                if (acceptor.isActive()) {
                    acceptor.unbind();
                }
                acceptor.dispose();
                pool.shutdown();
            }
        });
    }

    @Override
    public void destroy() {
        log.info("RPC server destroy success with {}", getClass().getName());
    }
}
