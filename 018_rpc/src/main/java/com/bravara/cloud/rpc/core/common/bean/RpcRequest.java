/*
 * Carries one remote method call: the target class, method, argument types and values, timeout,
 * creation time, serializer choice and a context map. Setters return the instance so a request is
 * built by chaining. The parameters accessor turns the stored arguments back into their declared
 * types with the chosen serializer.
 */
package com.bravara.cloud.rpc.core.common.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bravara.cloud.kit.serialize.Serializer;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

/**
 * Equality and toString read fields directly, so they never run the deserializing parameters()
 * accessor.
 */
@Data
@Accessors(fluent = true)
@ToString(doNotUseGetters = true)
@EqualsAndHashCode(doNotUseGetters = true)
public class RpcRequest implements Serializable {
    private static final long serialVersionUID = -2916511334211348397L;
    /**
     * request id
     */
    private String id;
    /**
     * class name
     */
    private String className;
    /**
     * method name
     */
    private String methodName;
    /**
     * Method parameter types
     */
    private Class<?>[] parameterTypes;
    /**
     * Method parameters
     */
    private Object[] parameters;
    /**
     * Request timeout，The default is 30 seconds
     */
    private int timeout = 30 * 1000;
    /**
     * request createTime
     */
    private long createTime = System.currentTimeMillis();
    /**
     * Request serialize
     */
    private Serializer.Type serialize;
    /**
     * Local context
     */
    private Map<String, Object> context;

    /**
     * Deserializes every argument in place, using the serializer of serialize and the type at the
     * same index in parameterTypes, then returns the same array. serialize must be set and
     * parameterTypes must be at least as long as parameters. Each call repeats the conversion on
     * the values it already converted.
     */
    public Object[] parameters() {
        if (parameters != null) {
            IntStream.range(0, parameters.length)
                    .boxed()
                    .map(i -> Optional.of(i).filter(j -> j >= 0))
                    .forEach(i -> i.ifPresent(j -> parameters[j] = serialize.serializer.deserialize(parameters[j], parameterTypes[j])));
        }
        return parameters;
    }

    /**
     * Kept out of JSON because it is derived from className and methodName.
     */
    @JsonIgnore
    public String fullMethodName() {
        // For className com.example.Greeter and methodName hello this gives
        // com.example.Greeter.hello; a null className throws NullPointerException.
        return className.concat(".").concat(methodName);
    }

    public RpcRequest id(final String id) {
        this.id = id;
        return this;
    }

    public RpcRequest className(final String className) {
        this.className = className;
        return this;
    }

    public RpcRequest methodName(final String methodName) {
        this.methodName = methodName;
        return this;
    }

    public RpcRequest parameterTypes(final Class<?>[] parameterTypes) {
        this.parameterTypes = parameterTypes;
        return this;
    }

    public RpcRequest parameters(final Object[] parameters) {
        this.parameters = parameters;
        return this;
    }

    public RpcRequest timeout(final int timeout) {
        this.timeout = timeout;
        return this;
    }

    public RpcRequest createTime(final long createTime) {
        this.createTime = createTime;
        return this;
    }

    public RpcRequest serialize(final Serializer.Type serialize) {
        this.serialize = serialize;
        return this;
    }

    public RpcRequest context(final Map<String, Object> context) {
        this.context = context;
        return this;
    }
}
