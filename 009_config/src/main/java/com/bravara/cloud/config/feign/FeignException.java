/*
 * Unchecked exception pairing a message with an HTTP status; the status stays 500 unless the (int,
 * String) constructor sets it, as the error decoder does.
 */
package com.bravara.cloud.config.feign;

public class FeignException extends RuntimeException {
    private static final long serialVersionUID = -752993465162845450L;

    private int status = 500;

    public int status() {
        return status;
    }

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
