/*
 * Marks forbidden access as an OAuth2 exception whose OAuth2 error code and HTTP code come from
 * the ACCESS_DENIED entry, so getHttpErrorCode returns 403 because that entry's code equals its
 * status.
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * HTTP 403 禁止访问
 *
 */
public class ForbiddenException extends OAuth2Exception {

    private static final long serialVersionUID = -7567332861507748027L;

    private static final CustomOAuth2Exception.ErrorType ERROR_TYPE = CustomOAuth2Exception.ErrorType.ACCESS_DENIED;

    public ForbiddenException(String msg, Throwable t) {
        super(msg, t);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return ERROR_TYPE.getError();
    }

    @Override
    public int getHttpErrorCode() {
        // Returns the entry's numeric code, which is 403 here and matches the HTTP status.
        return ERROR_TYPE.getCode();
    }
}
