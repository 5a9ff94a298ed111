/*
 * Marks a missing or failed authorization as an OAuth2 exception, with OAuth2 error code and HTTP
 * code from the UNAUTHORIZED entry, whose code 401 equals its status.
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * HTTP 401 未授权
 *
 */
public class UnauthorizedException extends OAuth2Exception {
    private static final long serialVersionUID = 1359104985656443265L;

    private static final CustomOAuth2Exception.ErrorType ERROR_TYPE = CustomOAuth2Exception.ErrorType.UNAUTHORIZED;

    public UnauthorizedException(String msg, Throwable t) {
        super(msg, t);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return ERROR_TYPE.getError();
    }

    @Override
    public int getHttpErrorCode() {
        // Returns 401, the entry's numeric code, used here as the HTTP status.
        return ERROR_TYPE.getCode();
    }
}
