/*
 * Unchecked exception that carries an HTTP status alongside its message, read through status().
 */
package com.bravara.cloud.feign;

/**
 * Feign 异常
 *
 */

public class FeignException extends RuntimeException {
    private static final long serialVersionUID = -752993465162845450L;

    public int status() {
        return this.status;
    }

    /**
     * Stays 500 unless the (status, message) constructor sets it, so every other constructor
     * reports 500.
     */
    private int status = 500;

    public FeignException() {
        super();
    }

    public FeignException(String message) {
        super(message);
    }

    public FeignException(int status, String message) {
        super(message);
        this.status = status;
    }

    public FeignException(Throwable cause) {
        super(cause);
    }

    public FeignException(String message, Throwable cause) {
        super(message, cause);
    }
}
