/*
 * Describes one participant call in a distributed transaction: the interface name, method,
 * argument types and values, its cancel method name and a timeout. Lombok generates fluent
 * accessors, so setters return the object and calls can be chained. The helper methods rebuild
 * arguments and turn the record into a cancel request.
 */
package com.bravara.cloud.rpc.transaction.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bravara.cloud.kit.ObjectKit;
import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.core.common.bean.RpcRequest;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Optional;
import java.util.stream.IntStream;

/**
 * 分布式事务参与者
 */
@Data
@Accessors(fluent = true)
@ToString
@NoArgsConstructor
public class Participant implements Serializable {
    private static final long serialVersionUID = 1376201902199198923L;

    private String id;                  // 事务唯一标记
    private String className;           // 类名
    private String methodName;          // 方法名
    private Class<?>[] parameterTypes;  // 参数类型
    private Object[] parameters;        // 参数
    private String cancelMethod;        // 事务回滚时cancel方法名(同参)
    private int timeout = 30000;        // 超时时间（单位：毫秒）

    /**
     * Replaces each parameter in place with the result of deserializing it against the type at the
     * same index, so parameterTypes must be at least as long as parameters. A null parameters
     * array is returned as null.
     */
    @JsonIgnore
    public Object[] deserializeParameters(Serializer.Type serializer) {
        if (this.parameters != null) {
            IntStream.range(0, this.parameters.length).boxed()
                    .map(i -> Optional.of(i).filter(j -> j >= 0))
                    .forEach(i -> i.ifPresent(j -> this.parameters[j] = serializer.serializer.deserialize(this.parameters[j], this.parameterTypes[j])));
        }
        return parameters;
    }

    @JsonIgnore
    public String cancelMethodName() {
        // For className "a.B" and cancelMethod "undo" this gives "a.B.undo". A null cancelMethod
        // throws NullPointerException.
        return className.concat(".").concat(cancelMethod);
    }

    /**
     * Sets this participant's class, types, parameters and timeout on the given request, with
     * cancelMethod as the method name. Returns the result cloned through ObjectKit.
     */
    @JsonIgnore
    public RpcRequest toRpcRequest(RpcRequest request) {
        return (RpcRequest) ObjectKit.clone(request.className(this.className)
                .parameterTypes(this.parameterTypes)
                .parameters(this.parameters)
                .methodName(this.cancelMethod)
                .timeout(this.timeout));
    }
}
