/*
 * Turns calls on a service interface into remote calls. getObject returns a JDK dynamic proxy
 * whose handler builds an RpcRequest from each call and sends it through an IClient.
 * afterPropertiesSet has to run before any proxy method is called. It creates that client from the
 * configured protocol's client class, and the handler reads the client field at call time. Each
 * call sends the current RpcContext, replaces it with the context from the response, and
 * deserializes the result with the serializer chosen when getObject ran.
 */
package com.bravara.cloud.rpc.config;

import com.bravara.cloud.kit.IdGenerator;
import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.client.IClient;
import com.bravara.cloud.rpc.core.common.context.RpcContext;
import com.bravara.cloud.rpc.core.support.ConsumerExecutor;
import com.bravara.cloud.rpc.exception.RpcServiceException;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Description: RPC客户端代理 <br>
 */
public class ConsumerProxy extends RpcAutoConfiguration implements FactoryBean<Object>, InitializingBean {
    private Class<?> serviceInterface;
    private IdGenerator idGenerator;
    /**
     * Stays null until afterPropertiesSet. All proxies made by this factory share this one client.
     */
    private IClient client = null;

    public ConsumerProxy() {
    }

    public ConsumerProxy(Class<?> serviceInterface, IdGenerator idGenerator) {
        this.serviceInterface = serviceInterface;
        this.idGenerator = idGenerator;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Instantiates the protocol's client class through its no-arg constructor. Any reflection
        // failure propagates out of afterPropertiesSet and fails creation of this bean.
        client = (IClient) rpcProperties.getProtocol().clientClass.getDeclaredConstructor().newInstance();
        client.init(rpcProperties);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getObject() {
        // The serializer is read once per getObject call and captured by the handler. Proxies
        // already handed out keep the serializer that was current when they were created.
        Serializer.Type serialize = rpcProperties.getSerializer();
        return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{serviceInterface},
                (proxy, method, args) -> {
                    // equals, hashCode and toString are answered locally.
                    if (method.getDeclaringClass() == Object.class) {
                        if ("equals".equals(method.getName())) {
                            // Equality is identity: a proxy equals only itself, never another
                            // proxy for the same interface.
                            return proxy == args[0];
                        }
                        if ("hashCode".equals(method.getName())) {
                            return System.identityHashCode(proxy);
                        }
                        // toString needs no remote call. Example: interface a.B gives "a.B@"
                        // followed by the hex identity hash.
                        return serviceInterface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                    }
                    // A new request id is drawn from the generator on every call. The class name
                    // is the method's declaring class.
                    RpcRequest request = new RpcRequest()
                            .id(idGenerator.nextId())
                            .className(method.getDeclaringClass().getName())
                            .methodName(method.getName())
                            .parameterTypes(method.getParameterTypes())
                            .parameters(args)
                            .serialize(serialize);

                    // The caller's current RpcContext travels with the request, so context set
                    // before the call reaches the remote side.
                    RpcResponse response = client.invoke(request.context(RpcContext.get()));

                    // Synchronize context
                    RpcContext.set(response.context());
                    // The rollback goes through the same client before the exception is thrown.
                    // Only the error's message is kept in the RpcServiceException.
                    if (response.hasError()) {
                        ConsumerExecutor.rollbackService(request, client);
                        throw new RpcServiceException(response.error().getMessage());
                    }

                    // A null result is returned as null without deserializing. Otherwise the bytes
                    // are decoded into the class the response names.
                    return response.result() != null
                            ? serialize.serializer.deserialize(response.result(), response.clazz())
                            : response.result();
                });
    }

    @Override
    public Class<?> getObjectType() {
        return this.serviceInterface;
    }

    @Override
    public boolean isSingleton() {
        // Not a singleton, so Spring calls getObject on every lookup: each injection point gets
        // its own proxy, but all of them share one client.
        return false;
    }
}
