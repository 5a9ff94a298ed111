/*
 * Marks a server failure as an OAuth2 exception, taking its OAuth2 error code and HTTP code from
 * the INTERNAL_SERVER_ERROR entry, whose code 500 also serves as the status.
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * HTTP 500 服务器错误
 *
 */
public class ServerErrorException extends OAuth2Exception {
    private static final long serialVersionUID = -1185242923779834272L;

    private static final CustomOAuth2Exception.ErrorType ERROR_TYPE = CustomOAuth2Exception.ErrorType.INTERNAL_SERVER_ERROR;

    public ServerErrorException(String msg, Throwable t) {
        super(msg, t);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return ERROR_TYPE.getError();
    }

    @Override
    public int getHttpErrorCode() {
        // Returns 500, the entry's numeric code, used here as the HTTP status.
        return ERROR_TYPE.getCode();
    }
}
