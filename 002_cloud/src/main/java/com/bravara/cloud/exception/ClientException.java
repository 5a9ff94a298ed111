package com.bravara.cloud.exception;

import org.apache.http.HttpStatus;

/**
 * 客户端异常
 */
public class ClientException extends RuntimeException {
    private static final long serialVersionUID = 1963157379197782812L;
    /*
     * Get a status code number to return when this exception occurs.
     * The status code should be a valid HTTP status code number, but
     * that is not enforced.
     *
     * @return A status code for the response.
     */
    private int status = HttpStatus.SC_BAD_REQUEST;

    /**
     * Returns 400 unless the (status, message) constructor supplied another code.
     */
    public int status() {
        return this.status;
    }

    public ClientException() {
        super();
    }

    public ClientException(String message) {
        super(message);
    }

    public ClientException(int status) {
        super();
        this.status = status;
    }

    /**
     * Replaces the default 400 with the given status.
     */
    public ClientException(int status, String message) {
        super(message);
        this.status = status;
    }

    public ClientException(Throwable cause) {
        super(cause);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
