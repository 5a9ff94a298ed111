/*
 * Marks a disallowed request method as an OAuth2 exception, taking the OAuth2 error code and HTTP
 * code from the METHOD_NOT_ALLOWED entry, whose code 405 equals its status.
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * HTTP 405 方法禁用
 *
 */
public class MethodNotAllowedException extends OAuth2Exception {
    private static final long serialVersionUID = 1191762222777264506L;

    private static final CustomOAuth2Exception.ErrorType ERROR_TYPE = CustomOAuth2Exception.ErrorType.METHOD_NOT_ALLOWED;

    public MethodNotAllowedException(String msg, Throwable t) {
        super(msg, t);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return ERROR_TYPE.getError();
    }

    @Override
    public int getHttpErrorCode() {
        // Returns 405, the entry's numeric code, used here as the HTTP status.
        return ERROR_TYPE.getCode();
    }
}
