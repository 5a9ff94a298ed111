/*
 * Serves RPC over HTTP with embedded Jetty. Every request path maps to one servlet. Its doPost
 * deserializes the body as an RpcRequest, runs it through ServiceExecutor and writes the
 * serialized result as the response body. start binds the port, and destroy stops the server.
 */
package com.bravara.cloud.rpc.core.servlet.server;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.server.IServer;
import com.bravara.cloud.rpc.core.support.ServiceExecutor;
import com.bravara.cloud.rpc.util.HttpClientUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty 服务端: every POST body is a serialized RpcRequest, answered with the serialized
 * RpcResponse (the other end is ServletClient).
 */
public class JettyServer extends IServer {
    private static final Logger log = LoggerFactory.getLogger(JettyServer.class);
    private Server server;

    @Override
    public void start(int port, Serializer serializer) throws Exception {
        ServletHandler handler = new ServletHandler();
        handler.addServletWithMapping(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The whole request body is one serialized RpcRequest, read before anything is
                // invoked.
                RpcRequest rpcRequest = CastUtils.cast(serializer.deserialize(HttpClientUtil.readBytes(request), RpcRequest.class));
                // Whatever invokeService returns is serialized with the same serializer the
                // request was read with.
                response.getOutputStream().write(serializer.serialize(ServiceExecutor.getInstance().invokeService(rpcRequest)));
            }
        }), "/*");
        server = new Server(port);
        server.setHandler(handler);
        // start binds the port, and a port already in use throws out of this method.
        server.start();
        log.info("RPC server start success with {} port: {}", getClass().getName(), port);
    }

    @Override
    public void destroy() throws Exception {
        // Relies on start having assigned server first.
        server.stop();
        log.info("RPC server destroy success with {}", getClass().getName());
    }
}
