/*
 * Marks that a maximum limit was hit; all four constructors delegate to ClientException and none
 * takes a status, so the status stays at the default 400.
 */
package com.bravara.cloud.exception;

/**
 * 最大限流异常
 */
public class MaxLimitException extends ClientException {
    private static final long serialVersionUID = -4326840760150417725L;

    public MaxLimitException() {
        super();
    }

    public MaxLimitException(String message) {
        super(message);
    }

    public MaxLimitException(Throwable cause) {
        super(cause);
    }

    public MaxLimitException(String message, Throwable cause) {
        super(message, cause);
    }
}
