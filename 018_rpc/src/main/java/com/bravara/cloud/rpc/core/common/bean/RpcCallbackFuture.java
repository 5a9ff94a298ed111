/*
 * Pairs an outgoing request with the response that arrives later. Constructing a future registers
 * it in a static map under the request id. The receiving side finds it with get(id) and calls
 * setResponse. The caller meanwhile blocks in get(timeout) on a one-count latch. An entry stays in
 * the map until remove(id) drops it; get(timeout) does not remove it.
 */
package com.bravara.cloud.rpc.core.common.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 请求回调: a waiting call, registered under its request id until the response arrives.
 */
public class RpcCallbackFuture {
    /**
     * A concurrent map shared by every future, so the thread that delivers a response can look up
     * the call by id.
     */
    private static final Map<String, RpcCallbackFuture> FUTURES = new ConcurrentHashMap<>();
    private final RpcRequest request;
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile RpcResponse response;

    public RpcCallbackFuture(RpcRequest request) {
        this.request = request;
        // Registration runs after request is assigned, so any future found by id already carries
        // its request.
        put(request.id(), this);
    }

    public static RpcCallbackFuture get(String id) {
        return FUTURES.get(id);
    }

    public static void put(String id, RpcCallbackFuture future) {
        FUTURES.put(id, future);
    }

    public static void remove(String id) {
        FUTURES.remove(id);
    }

    public void setResponse(RpcResponse response) {
        // The response is written before the count-down, so a waiter released by await reads it; a
        // second call overwrites it and the count-down does nothing more.
        this.response = response;
        latch.countDown();
    }

    /**
     * Blocks until the response is set; throws when timeout milliseconds pass first.
     */
    public RpcResponse get(int timeout) throws InterruptedException, TimeoutException {
        // await returns false only when the time runs out with the count still at one.
        if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Rpc request timeout of ".concat(request.fullMethodName()));
        }
        return response;
    }
}
