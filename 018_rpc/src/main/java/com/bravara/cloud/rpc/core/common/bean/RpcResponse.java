/*
 * Carries the outcome of one remote call, matched to its request by id: the return type, the
 * result or the thrown error, and a context map. Setters return the instance for chaining.
 */
package com.bravara.cloud.rpc.core.common.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Map;

@Data
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode
public class RpcResponse implements Serializable {
    private static final long serialVersionUID = -6098182605849624492L;
    /**
     * Request id
     */
    private String id;
    /**
     * Return Type
     */
    private Class<?> clazz;
    /**
     * Method return result
     */
    private Object result;
    /**
     * Method execution exception
     */
    private Throwable error;
    /**
     * Local context
     */
    private Map<String, Object> context;

    /**
     * Failure is judged only by error being set, so a null result with no error is a successful
     * call that returned nothing.
     */
    public boolean hasError() {
        return error != null;
    }

    public RpcResponse id(final String id) {
        this.id = id;
        return this;
    }

    public RpcResponse clazz(final Class<?> clazz) {
        this.clazz = clazz;
        return this;
    }

    public RpcResponse result(final Object result) {
        this.result = result;
        return this;
    }

    public RpcResponse error(final Throwable error) {
        this.error = error;
        return this;
    }

    public RpcResponse context(final Map<String, Object> context) {
        this.context = context;
        return this;
    }
}
