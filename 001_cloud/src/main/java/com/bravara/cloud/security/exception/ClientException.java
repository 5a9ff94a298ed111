/*
 * Base OAuth2 error for client failures; the annotation makes Jackson write it with
 * ClientExceptionSerializer instead of the serializer inherited from OAuth2Exception.
 */
package com.bravara.cloud.security.exception;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

@JsonSerialize(using = ClientExceptionSerializer.class)
public class ClientException extends OAuth2Exception {
    private static final long serialVersionUID = -210143268851228728L;

    public ClientException(String msg) {
        super(msg);
    }

}
