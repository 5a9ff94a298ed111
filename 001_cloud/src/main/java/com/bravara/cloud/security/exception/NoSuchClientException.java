/*
 * Client error for an unknown client; CustomHttpMessageConverter maps it to code 40101, "Client
 * not found".
 */
package com.bravara.cloud.security.exception;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = ClientExceptionSerializer.class)
public class NoSuchClientException extends ClientException {
    private static final long serialVersionUID = -6020275487270187708L;

    public NoSuchClientException(String msg) {
        super(msg);
    }

}
