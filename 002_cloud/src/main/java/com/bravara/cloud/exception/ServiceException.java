/*
 * Unchecked service exception whose status() returns 500, Apache's
 * HttpStatus.SC_INTERNAL_SERVER_ERROR; nothing here assigns the private field again.
 */
package com.bravara.cloud.exception;

import org.apache.http.HttpStatus;

/**
 * 服务端异常
 */
public class ServiceException extends RuntimeException {
    private static final long serialVersionUID = -4217853937462117409L;

    private int status = HttpStatus.SC_INTERNAL_SERVER_ERROR;

    public int status() {
        return this.status;
    }

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }
}
