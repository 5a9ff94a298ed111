/*
 * Makes an RPC call over HTTP. The request is serialized and posted to the server address through
 * HttpClientUtil, and the reply bytes are deserialized into an RpcResponse.
 */
package com.bravara.cloud.rpc.core.servlet.client;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.client.IClient;
import com.bravara.cloud.rpc.util.HttpClientUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servlet客户端
 */
public class ServletClient extends IClient {
    private static final Logger log = LoggerFactory.getLogger(ServletClient.class);

    @Override
    public RpcResponse invoke(RpcRequest request) {
        try {
            return CastUtils.cast(serializer.deserialize(HttpClientUtil.postRequest(serverAddress, serializer.serialize(request)), RpcResponse.class));
        } catch (Exception e) {
            log.error("Client exception: {}", e.getMessage(), e);
            // Any failure, whether in serializing, posting or reading the reply, is returned as an
            // error response carrying the request context rather than thrown.
            return new RpcResponse().error(e).context(request.context());
        }
    }
}
