/*
 * Turns Spring Security and Spring OAuth2 exceptions into one OAuth2 exception that carries an
 * HTTP status, a numeric code, an English error label and a description, all read from the nested
 * ErrorType table. Two constructors build straight from an ErrorType entry. The Throwable
 * constructor picks an entry by testing the exception's class in a fixed order, then copies that
 * entry's values. getSummary and getSummaryObject render status, label and description as a JSON
 * object through the static getResponseEntity helper, which needs no instance.
 */
package com.bravara.cloud.security.oauth2.common.exceptions;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.kit.json.JSON;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.http.AccessTokenRequiredException;
import org.springframework.security.oauth2.common.exceptions.BadClientCredentialsException;
import org.springframework.security.oauth2.common.exceptions.InvalidClientException;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.common.exceptions.InvalidRequestException;
import org.springframework.security.oauth2.common.exceptions.InvalidScopeException;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.common.exceptions.RedirectMismatchException;
import org.springframework.security.oauth2.common.exceptions.UnapprovedClientAuthenticationException;
import org.springframework.security.oauth2.common.exceptions.UnauthorizedUserException;
import org.springframework.security.oauth2.common.exceptions.UnsupportedGrantTypeException;
import org.springframework.security.oauth2.common.exceptions.UnsupportedResponseTypeException;
import org.springframework.security.oauth2.common.exceptions.UserDeniedAuthorizationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.util.StringUtils;

/**
 * 自定义OAuth2异常处理类
 *
 */
public class CustomOAuth2Exception extends OAuth2Exception {
    private static final long serialVersionUID = -5054226643537562811L;
    // 错误类型
    private ErrorType errorType = ErrorType.OAUTH_ERROR;
    // HTTP状态
    private final int status;
    // 错误码
    private final int code;
    // 错误标识
    private final String error;
    // 错误描述
    private String errorDescription;

    /**
     * The label passed on is the entry's own, so every field matches the entry;
     * UNAUTHORIZED_CLIENT, for example, yields status 401, code 40115 and error "Unauthorized
     * client".
     */
    public CustomOAuth2Exception(ErrorType errorType) {
        this(errorType, errorType.getError());
    }

    /**
     * The given label becomes both the exception message and the error field and may differ from
     * the entry's label, while status, code and description still come from the entry.
     */
    public CustomOAuth2Exception(ErrorType errorType, String error) {
        super(error);
        this.errorType = errorType;
        status = errorType.getStatus();
        code = errorType.getCode();
        this.error = error;
        errorDescription = errorType.getErrorDescription();
    }

    /**
     * Only the message and the cause of e are passed up, so e itself is not the cause of the new
     * exception. If no branch matches, errorType keeps its initial OAUTH_ERROR, giving status 400
     * and code 400.
     */
    public CustomOAuth2Exception(Throwable e) {
        super(e.getMessage(), e.getCause());

        // The first matching branch wins, so a type must be tested before any broader type it
        // extends, or it would be caught by the broader branch.
        if (e instanceof BadClientCredentialsException) {
            errorType = ErrorType.BAD_CLIENT_CREDENTIALS;
        } else if (e instanceof InvalidClientException) {
            errorType = ErrorType.INVALID_CLIENT;
        } else if (e instanceof UnauthorizedClientException) {
            errorType = ErrorType.UNAUTHORIZED_CLIENT;
        } else if (e instanceof InvalidGrantException) {
            errorType = ErrorType.INVALID_GRANT;
        } else if (e instanceof InvalidScopeException) {
            errorType = ErrorType.INVALID_SCOPE;
        } else if (e instanceof InvalidTokenException) {
            errorType = ErrorType.INVALID_TOKEN;
        } else if (e instanceof InvalidRequestException) {
            errorType = ErrorType.INVALID_REQUEST;
        } else if (e instanceof RedirectMismatchException) {
            errorType = ErrorType.REDIRECT_URI_MISMATCH;
        } else if (e instanceof UnsupportedGrantTypeException) {
            errorType = ErrorType.UNSUPPORTED_GRANT_TYPE;
        } else if (e instanceof UnsupportedResponseTypeException) {
            errorType = ErrorType.UNSUPPORTED_RESPONSE_TYPE;
        } else if (e instanceof UserDeniedAuthorizationException) {
            errorType = ErrorType.USERDENIED_AUTHORIZATION;
        } else if (e instanceof UnauthorizedUserException) {
            errorType = ErrorType.UNAUTHORIZED_USER;
        } else if (e instanceof AccessDeniedException) {
            errorType = ErrorType.ACCESS_DENIED;
        } else if (e instanceof UnauthorizedException) {
            errorType = ErrorType.UNAUTHORIZED;
        } else if (e instanceof ServerErrorException) {
            errorType = ErrorType.INTERNAL_SERVER_ERROR;
        } else if (e instanceof ForbiddenException) {
            errorType = ErrorType.FORBIDDEN;
        } else if (e instanceof MethodNotAllowedException) {
            errorType = ErrorType.METHOD_NOT_ALLOWED;
        } else if (e instanceof AccountStatusException) {
            // The broad entry is set first and then narrowed; an AccountStatusException subtype
            // not listed below keeps ACCOUNT_STATUS (401, 40101).
            errorType = ErrorType.ACCOUNT_STATUS;

            if (e instanceof CredentialsExpiredException) {
                errorType = ErrorType.CREDENTIALS_EXPIRED;
            } else if (e instanceof AccountExpiredException) {
                errorType = ErrorType.ACCOUNT_EXPIRED;
            } else if (e instanceof LockedException) {
                errorType = ErrorType.ACCOUNT_LOCKED;
            } else if (e instanceof DisabledException) {
                errorType = ErrorType.ACCOUNT_DISABLED;
            }

        } else if (e instanceof AuthenticationCredentialsNotFoundException) {
            errorType = ErrorType.AUTHENTICATION_CREDENTIALS_NOT_FOUND;
        } else if (e instanceof AuthenticationServiceException) {
            errorType = ErrorType.AUTHENTICATION_SERVICE_EXCEPTION;
        } else if (e instanceof BadCredentialsException) {
            errorType = ErrorType.BAD_CREDENTIALS;
            // Only this branch keeps the caught exception's own message as the description; a null
            // or empty message is replaced by the entry's description further down.
            errorDescription = e.getMessage();
        } else if (e instanceof InsufficientAuthenticationException) {
            // Set first and narrowed like the account-status case, so other subtypes keep
            // INSUFFICIENT_AUTHENTICATION (401, 40109).
            errorType = ErrorType.INSUFFICIENT_AUTHENTICATION;

            if (e instanceof AccessTokenRequiredException) {
                errorType = ErrorType.ACCESS_TOKEN_REQUIRED;
            } else if (e instanceof UnapprovedClientAuthenticationException) {
                errorType = ErrorType.UNAPPROVED_CLIENT_AUTHENTICATION;
            }

        } else if (e instanceof ProviderNotFoundException) {
            errorType = ErrorType.PROVIDER_NOT_FOUND;
        } else if (e instanceof UsernameNotFoundException) {
            errorType = ErrorType.USERNAME_NOT_FOUND;
        } else if (e instanceof SessionAuthenticationException) {
            errorType = ErrorType.SESSION_AUTHENTICATION;
        }

        // Status, code and label all come from the chosen entry, not from e; a LockedException
        // therefore gives 401, 40103 and "Account locked", whatever its message said.
        status = errorType.getStatus();
        code = errorType.getCode();
        error = errorType.getError();

        // isEmpty is true for null and for the empty string, and the description is only filled
        // earlier by the bad-credentials branch, so every other path lands here.
        if (StringUtils.isEmpty(errorDescription)) {
            errorDescription = errorType.getErrorDescription();
        }
    }

    /**
     * Replaces the inherited summary with the JSON text built from this exception's fields.
     */
    @Override
    public String getSummary() {
        return getSummaryObject().toString();
    }

    /**
     * The numeric code field is not part of the output; only status, label and description are.
     * ACCOUNT_LOCKED renders as success false, code 401, error "Account locked" and message
     * "账户被锁定".
     */
    public ObjectNode getSummaryObject() {
        return CustomOAuth2Exception.getResponseEntity(status, error, errorDescription);
    }

    /**
     * The "code" key holds the status argument, so callers who want the finer code such as 40103
     * in the body must pass it here themselves.
     */
    public static ObjectNode getResponseEntity(int status, String error, String message) {
        return JSON.JSONObject()
                .put("success", false)
                .put("code", status)
                .put("error", error)
                .put("message", message);
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * HTTP status from the chosen entry, such as 401 or 403.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Finer-grained number from the chosen entry, such as 40103; generic entries reuse their
     * status here.
     */
    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Each entry pairs an HTTP status, a numeric code, an English label and a Chinese description.
     * The specific codes start with the status digits and end with a two-digit suffix, for example
     * 40012 is 400 then 12, while generic entries use the bare status as their code.
     */
    public enum ErrorType {
        // OAuth错误
        OAUTH_ERROR(400, 400, "OAuth error", "OAuth2 授权错误"),

        // 特殊错误
        INVALID_CLIENT(400, 40011, "Invalid client", "客户端无效"),
        INVALID_GRANT(400, 40012, "Invalid grant", "授权无效"),
        INVALID_SCOPE(400, 40013, "Invalid scope", "scope无效"),
        INVALID_TOKEN(400, 40014, "Invalid token", "令牌无效"),
        INVALID_REQUEST(400, 40015, "Invalid request", "请求无效"),
        UNAUTHORIZED(401, 401, "Unauthorized", "未授权"),
        ACCESS_DENIED(403, 403, "Access is denied", "不允许访问"),
        /**
         * Shares status 403 and code 403 with ACCESS_DENIED; only the label and description tell
         * the two apart.
         */
        FORBIDDEN(403, 403, "Forbidden", "禁止访问"),
        INTERNAL_SERVER_ERROR(500, 500, "Server error", "服务出错"),
        METHOD_NOT_ALLOWED(405, 405, "Method not allowed", "不支持的请求方法"),

        // 授权异常
        UNAUTHORIZED_CLIENT(401, 40115, "Unauthorized client", "客户端未授权"),
        REDIRECT_URI_MISMATCH(401, 40116, "Redirect uri mismatch", "重定向URI不匹配"),
        UNSUPPORTED_GRANT_TYPE(401, 40117, "Unsupported grant type", "不支持的授权类型"),
        UNSUPPORTED_RESPONSE_TYPE(401, 40118, "Unsupported response type", "不支持的响应类型"),
        BAD_CLIENT_CREDENTIALS(401, 40119, "Bad client credentials", "客户端凭证错误"),
        USERDENIED_AUTHORIZATION(401, 40120, "User is denied authorization", "用户被拒绝授权"),
        UNAUTHORIZED_USER(401, 40121, "Unauthorized user", "未授权用户"),

        // 账户状态异常
        ACCOUNT_STATUS(401, 40101, "Account status error", "账户状态异常"),
        ACCOUNT_EXPIRED(401, 40102, "Account expired", "账户过期"),
        ACCOUNT_LOCKED(401, 40103, "Account locked", "账户被锁定"),
        ACCOUNT_DISABLED(401, 40104, "Account disabled", "账户被禁用"),
        /**
         * The description here reads as client expiry, though the Throwable constructor picks this
         * entry for CredentialsExpiredException.
         */
        CREDENTIALS_EXPIRED(401, 40105, "Credentials expired", "客户端过期"),
        AUTHENTICATION_CREDENTIALS_NOT_FOUND(401, 40106, "Authentication credentials not found", "凭据不存在"),
        AUTHENTICATION_SERVICE_EXCEPTION(401, 40107, "Authentication service error", "认证服务异常"),
        BAD_CREDENTIALS(401, 40108, "Bad credentials", "凭证错误"),
        INSUFFICIENT_AUTHENTICATION(401, 40109, "Insufficient authentication", "非授信凭证"),
        PROVIDER_NOT_FOUND(401, 40110, "Provider not found", "授权中心不存在"),

        // 普通用户异常
        USERNAME_NOT_FOUND(401, 40111, "Username not found", "用户名不存在"),

        // 其他
        ACCESS_TOKEN_REQUIRED(401, 40112, "Access token required", "未找到令牌"),
        UNAPPROVED_CLIENT_AUTHENTICATION(401, 40113, "Unapproved client authentication", "未经批准的认证"),
        SESSION_AUTHENTICATION(401, 40114, "Session authentication failed", "Session已过期");

        private final int status;
        private final int code;
        private final String error;
        private final String errorDescription;

        ErrorType(int status, int code, String error, String errorDescription) {
            this.status = status;
            this.code = code;
            this.error = error;
            this.errorDescription = errorDescription;
        }

        public int getStatus() {
            return status;
        }

        public int getCode() {
            return code;
        }

        public String getError() {
            return error;
        }

        public String getErrorDescription() {
            return errorDescription;
        }
    }
}
