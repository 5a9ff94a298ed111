package com.bravara.cloud.api.sdk.core.exception;

/**
 * Raised by the SDK for a bad setup or request, a failed token fetch or a failed call.
 */
public class SdkClientException extends RuntimeException {
    private static final long serialVersionUID = -6041209376455380529L;

    public SdkClientException(String message) {
        super(message);
    }

    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdkClientException(Throwable cause) {
        super(cause);
    }
}
