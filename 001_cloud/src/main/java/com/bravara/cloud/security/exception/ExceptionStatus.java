/*
 * Error codes and reason phrases placed in the JSON bodies of authentication failures.
 */
package com.bravara.cloud.security.exception;

public enum ExceptionStatus {
    /**
     * 异常代码
     * 401: 认证不通过
     */
    UNAUTHORIZED(401, "Unauthorized"),
    /**
     * Detailed codes append two digits to 401, so 40101 reads as 401 with subcase 01;
     * CustomAuthenticationEntryPoint still sets the HTTP status to plain 401.
     */
    CLIENT_NOT_FOUND(40101, "Client not found"),
    BAD_CREDENTIALS(40102, "Bad credentials"),
    CREDENTIALS_EXPIRED(40103, "Credentials expired"),
    SCOPE_NOT_FOUND(40104, "Scope not found"),
    INSUFFICIENT_AUTHENTICATION(40111, "Insufficient authentication"),
    ACCOUNT_EXPIRED(40112, "Account expired"),
    USERNAME_NOT_FOUND(40113, "Username not found"),
    ;

    /**
     * Numeric code written to the "code" field of error bodies.
     */
    private final int value;
    private final String reasonPhrase;

    ExceptionStatus(int value, String reasonPhrase) {
        this.value = value;
        this.reasonPhrase = reasonPhrase;
    }

    public int getValue() {
        return value;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
