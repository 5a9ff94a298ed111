/*
 * Serves RPC calls sent as HTTP POST. It reads the whole request body, deserializes it into an
 * RpcRequest with the configured serializer, and runs it on the wrapped service bean through
 * ServiceExecutor. The serialized RpcResponse is then written to the response stream. The iface
 * and service properties must be set before the first request arrives. The serializer defaults to
 * Hessian and must match the one the calling client uses, or the body cannot be read.
 */
package com.bravara.cloud.rpc.core.servlet.server;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.support.ServiceExecutor;
import com.bravara.cloud.rpc.util.HttpClientUtil;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.util.Asserts;
import org.springframework.http.HttpMethod;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.util.NestedServletException;

/**
 * Rpc client invoke http Invoker，HttpServletRequest请求内容会以输入流的方式写入request的body里面
 */
public class HttpServiceHandler implements HttpRequestHandler {
    /**
     * Service interface that this invoker services
     */
    private Class<?> iface;
    /**
     * Service reference that this invoker is wrapping
     */
    private Object service;
    /**
     * 数据传输序列化组件，与客户端数据序列化对应
     */
    private Serializer serializer = Serializer.Type.HESSIAN.serializer;

    public void setSerializer(String serializeType) {
        // Hessian is passed to match as the default type for the given name, so the field is never
        // left without a serializer.
        this.serializer = Serializer.Type.match(serializeType, Serializer.Type.HESSIAN).serializer;
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Check whether we got a proper RPC request.
        if (!HttpMethod.POST.name().equals(request.getMethod())) {
            // Any other method is rejected before the body is read, and POST is reported as the
            // only allowed method.
            throw new HttpRequestMethodNotSupportedException(
                    request.getMethod(), new String[]{HttpMethod.POST.name()},
                    "RpcService exporter only supports POST requests");
        }

        // These checks run on every request rather than at setup, so a handler that is missing
        // properties fails only when it is called.
        Asserts.notNull(service, "Property 'service' is required");
        Asserts.notNull(iface, "Property 'iface' is required");
        // The bean must implement the declared interface; otherwise an unchecked exception is
        // thrown rather than a ServletException.
        if (!iface.isInstance(service)) {
            throw new IllegalArgumentException(String.format("Service interface [%s] needs to be implemented by service [%s] of class [%s]",
                    iface.getName(), service, service.getClass().getName()));
        }

        try {
            // The full body is read into memory before deserializing, because the serializer works
            // on a byte array.
            byte[] rpcRequestBytes = HttpClientUtil.readBytes(request);
            // 反序列化
            RpcRequest rpcRequest = CastUtils.cast(serializer.deserialize(rpcRequestBytes, RpcRequest.class));
            // 执行
            RpcResponse rpcResponse = ServiceExecutor.getInstance().invokeService(rpcRequest, service);

            // 设置响应内容的字符集
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            OutputStream out = response.getOutputStream();
            // 写输出流
            out.write(serializer.serialize(rpcResponse));
            out.flush();
        } catch (Throwable ex) {
            // Failures in reading, deserializing, lookup or writing all end up here, wrapped as a
            // ServletException. Exceptions thrown by the service method itself do not reach this
            // point, because invokeService stores them in the response.
            throw new NestedServletException("Servlet deserialize exception", ex);
        }
    }

    public void setIface(final Class<?> iface) {
        this.iface = iface;
    }

    public Class<?> getIface() {
        return this.iface;
    }

    public void setService(final Object service) {
        this.service = service;
    }

    public Object getService() {
        return this.service;
    }

    public Serializer getSerializer() {
        return serializer;
    }
}
