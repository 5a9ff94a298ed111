/*
 * Provider-side executor. It finds the service bean, invokes the requested method through cglib
 * FastClass, and wraps the result or the thrown error in an RpcResponse that carries the
 * RpcContext. It also replays pending cancel methods that TxContext records for the given service
 * names. The single instance is created lazily from the Spring RegistryService bean.
 */
package com.bravara.cloud.rpc.core.support;

import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import com.bravara.cloud.rpc.core.common.bean.RpcResponse;
import com.bravara.cloud.rpc.core.common.context.RpcContext;
import com.bravara.cloud.rpc.exception.RpcServiceException;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.transaction.context.TxContext;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.cglib.reflect.FastClass;
import org.springframework.cglib.reflect.FastMethod;

/**
 * Rpc service Provider 执行者
 */
public class ServiceExecutor {
    private static final Logger log = LoggerFactory.getLogger(ServiceExecutor.class);
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ServiceExecutor instance;

    private final RegistryService registryService;

    public ServiceExecutor(RegistryService registryService) {
        this.registryService = registryService;
    }

    public static ServiceExecutor getInstance() {
        if (instance == null) {
            synchronized (ServiceExecutor.class) {
                if (instance == null) {
                    instance = new ServiceExecutor(ApplicationContextHold.getBean(RegistryService.class));
                }
            }
        }
        return instance;
    }

    /**
     * 反射执行方法
     *
     * @param rpcRequest rpcRequest
     * @return RpcResponse
     */
    public RpcResponse invokeService(RpcRequest rpcRequest) {
        // A null bean makes the overload below look the bean up in the registry by the request's
        // class name.
        return invokeService(rpcRequest, null);
    }

    public RpcResponse invokeService(RpcRequest rpcRequest, Object bean) {
        if (bean == null) {
            // 根据类名称获取容器中的实现类
            bean = registryService.getService(rpcRequest.className());
            if (bean == null) {
                // A missing bean is thrown to the caller instead of being returned as an error
                // response.
                throw new RpcServiceException("No up servers available of ".concat(rpcRequest.className()));
            }
        }
        // 上下文对象赋值
        RpcContext.set(rpcRequest.context());
        // 借助spring提供的反射工具类, 调用指定的方法
        FastClass fastClass = FastClass.create(bean.getClass());
        // The method is resolved by name and by the request's parameter types, so overloaded
        // methods are told apart.
        FastMethod serviceFastMethod = fastClass.getMethod(rpcRequest.methodName(), rpcRequest.parameterTypes());
        // 反射结果对象
        RpcResponse rpcResponse = new RpcResponse()
                .id(rpcRequest.id())
                // void.class as Void.class: PROTOSTUFF cannot carry the void type
                .clazz(serviceFastMethod.getReturnType() == void.class ? Void.class : serviceFastMethod.getReturnType())
                .context(RpcContext.get());
        // FastMethod wraps whatever the target method throws, so the cause is the service's own
        // exception. It is stored in the response as the error instead of being propagated.
        try {
            rpcResponse.result(serviceFastMethod.invoke(bean, rpcRequest.parameters()));
        } catch (Throwable t) {
            log.error(t.getCause().getMessage(), t.getCause());
            rpcResponse.error(t.getCause());
        }
        // The context is read again after the call, so changes the service method makes to
        // RpcContext travel back to the caller. The value set in the builder reflects the context
        // before the call.
        return rpcResponse.context(RpcContext.get());
    }

    /**
     * 重复提交服务端本地事务回滚
     *
     * @param serialize Serializer.Type
     */
    public void retryRollbackService(Set<String> serviceNames, Serializer.Type serialize) {
        // TxContext.rollback gives the pending participants for these services. A participant
        // whose bean is not in the registry is skipped, and its record stays.
        TxContext.rollback(serviceNames)
                .forEach(participant -> {
                    Optional.ofNullable(registryService.getService(participant.className()))
                            .ifPresent(bean -> {
                                try {
                                    log.info("Rollback method [{}]", participant.cancelMethodName());
                                    Class<?> curr = bean.getClass();
                                    // For proxied beans the lookup uses the target class, because
                                    // getDeclaredMethod only sees methods declared directly on
                                    // that exact class, including non-public ones.
                                    if (AopUtils.isAopProxy(bean)) {
                                        curr = AopUtils.getTargetClass(bean);
                                    }
                                    Method serviceMethod = curr.getDeclaredMethod(participant.cancelMethod(), participant.parameterTypes());
                                    // A JDK proxy does not extend the target class, so a method
                                    // taken from the target cannot be invoked on it. The method is
                                    // found again on the proxy by name and parameter types, which
                                    // only works for public interface methods.
                                    if (AopUtils.isJdkDynamicProxy(bean)) {
                                        serviceMethod = bean.getClass().getMethod(serviceMethod.getName(), serviceMethod.getParameterTypes());
                                    }
                                    // setAccessible lets a non-public cancel method be invoked
                                    // after the target-class lookup.
                                    serviceMethod.setAccessible(true);
                                    serviceMethod.invoke(bean, participant.deserializeParameters(serialize));
                                    // The record is removed only after a successful call. A
                                    // failure leaves it in TxContext, so the next scheduled run
                                    // tries it again.
                                    TxContext.removeRollback(participant.id());
                                } catch (Throwable t) {
                                    // exceptions raised outside invoke carry no cause
                                    Throwable cause = t.getCause() != null ? t.getCause() : t;
                                    log.error("Rollback failed: {}", cause.getMessage(), cause);
                                }
                            });
                });
    }
}
