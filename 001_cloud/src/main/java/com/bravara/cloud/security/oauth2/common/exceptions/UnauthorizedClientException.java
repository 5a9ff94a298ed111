/*
 * Builds an unauthorized-client error entirely from the UNAUTHORIZED_CLIENT entry, giving status
 * 401, code 40115 and error "Unauthorized client".
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

/**
 * HTTP 401 UnauthorizedClient
 *
 */
public class UnauthorizedClientException extends CustomOAuth2Exception {
    private static final long serialVersionUID = 1359104985656443265L;

    private static final CustomOAuth2Exception.ErrorType ERROR_TYPE = CustomOAuth2Exception.ErrorType.UNAUTHORIZED_CLIENT;

    public UnauthorizedClientException() {
        super(ERROR_TYPE);
    }

    @Override
    public String getOAuth2ErrorCode() {
        return ERROR_TYPE.getError();
    }

    @Override
    public int getHttpErrorCode() {
        // Returns the status 401 rather than the code 40115, since the code is not a valid HTTP
        // status.
        return ERROR_TYPE.getStatus();
    }
}
