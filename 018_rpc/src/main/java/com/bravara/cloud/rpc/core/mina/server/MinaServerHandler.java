/*
 * Answers each decoded request on the MINA session with the result of ServiceExecutor, and closes
 * any session that raises an error.
 */
package com.bravara.cloud.rpc.core.mina.server;

import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.support.ServiceExecutor;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mina 服务端信息处理器
 */
public class MinaServerHandler extends IoHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(MinaServerHandler.class);

    @Override
    public void messageReceived(IoSession session, Object message) {
        // The cast relies on the codec filter having already turned the bytes into an RpcRequest.
        session.write(ServiceExecutor.getInstance().invokeService((RpcRequest) message));
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        log.error("Provider mina server caught exception", cause);
        // closeOnFlush lets writes already queued go out before the session closes.
        session.closeOnFlush();
    }
}
