/*
 * Unchecked exception for RPC failures. It carries a numeric status that defaults to 500, and only
 * the (int, String) constructor changes it.
 */
package com.bravara.cloud.rpc.exception;

/**
 * Rpc server执行异常
 */
public class RpcServiceException extends RuntimeException {
    private static final long serialVersionUID = -6605166164618257912L;

    private int status = 500;

    public int status() {
        return status;
    }

    public RpcServiceException() {

    }

    public RpcServiceException(String message) {
        super(message);
    }

    public RpcServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public RpcServiceException(Throwable cause) {
        super(cause);
    }

    public RpcServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
