/*
 * Client error for a missing scope; CustomHttpMessageConverter maps it to code 40104, "Scope not
 * found".
 */
package com.bravara.cloud.security.exception;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(using = ClientExceptionSerializer.class)
public class NoScopeFoundException extends ClientException {
    private static final long serialVersionUID = -974518637514439328L;

    public NoScopeFoundException(String msg) {
        super(msg);
    }
}
