/*
 * Translates any exception raised during OAuth2 processing into a ResponseEntity carrying an
 * OAuth2Exception. translate walks the cause chain and takes the first match in a fixed priority
 * order, wrapping non-OAuth2 causes in a matching custom exception type. handleOAuth2Exception
 * then adds no-cache headers and takes the response status from the exception's HTTP error code.
 */
package com.bravara.cloud.security.oauth2.provider.error;

import com.bravara.cloud.security.oauth2.common.exceptions.ForbiddenException;
import com.bravara.cloud.security.oauth2.common.exceptions.MethodNotAllowedException;
import com.bravara.cloud.security.oauth2.common.exceptions.ServerErrorException;
import com.bravara.cloud.security.oauth2.common.exceptions.UnauthorizedException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.DefaultThrowableAnalyzer;
import org.springframework.security.oauth2.common.exceptions.InsufficientScopeException;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.security.oauth2.provider.error.WebResponseExceptionTranslator;
import org.springframework.security.web.util.ThrowableAnalyzer;
import org.springframework.web.HttpRequestMethodNotSupportedException;

public class OAuth2WebResponseExceptionTranslator implements WebResponseExceptionTranslator<OAuth2Exception> {
    private static final Logger log = LoggerFactory.getLogger(OAuth2WebResponseExceptionTranslator.class);
    /**
     * Can be replaced through setAnalyzer. It must not be null, because translate uses it on every
     * call.
     */
    private ThrowableAnalyzer analyzer = new DefaultThrowableAnalyzer();

    @Override
    public ResponseEntity<OAuth2Exception> translate(Exception e) {
        // Look for a known exception type in the cause chain
        Throwable[] cause = analyzer.determineCauseChain(e);
        // The order of the searches sets priority. If the chain holds both an OAuth2Exception and
        // an AuthenticationException, the OAuth2 one is used wherever it sits in the chain.
        Exception ase = (OAuth2Exception) analyzer.getFirstThrowableOfType(OAuth2Exception.class, cause);
        if (Objects.nonNull(ase)) {
            log.debug("Converts to a OAuth2 exception");
            return handleOAuth2Exception((OAuth2Exception) ase);
        }

        // Authentication failures become an UnauthorizedException, which keeps the original as its
        // cause and its message as the text.
        ase = (AuthenticationException) analyzer.getFirstThrowableOfType(AuthenticationException.class, cause);
        if (Objects.nonNull(ase)) {
            log.debug("Converts to a authentication exception");
            return handleOAuth2Exception(new UnauthorizedException(ase.getMessage(), ase));
        }

        ase = (AccessDeniedException) analyzer.getFirstThrowableOfType(AccessDeniedException.class, cause);
        if (Objects.nonNull(ase)) {
            log.debug("Converts to a access denied exception");
            return handleOAuth2Exception(new ForbiddenException(ase.getMessage(), ase));
        }

        ase = (HttpRequestMethodNotSupportedException) analyzer.getFirstThrowableOfType(HttpRequestMethodNotSupportedException.class, cause);
        if (Objects.nonNull(ase)) {
            log.debug("Converts to a http request method not supported exception");
            return handleOAuth2Exception(new MethodNotAllowedException(ase.getMessage(), ase));
        }

        // When no recognised type appears anywhere in the chain, the original exception is wrapped
        // with the reason phrase "Internal Server Error".
        return handleOAuth2Exception(new ServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase(), e));
    }

    private ResponseEntity<OAuth2Exception> handleOAuth2Exception(OAuth2Exception e) {
        int status = e.getHttpErrorCode();
        HttpHeaders headers = new HttpHeaders();
        headers.set("Cache-Control", "no-store");
        headers.set("Pragma", "no-cache");
        // A WWW-Authenticate Bearer challenge carrying the exception summary is added to 401
        // responses and to insufficient-scope errors, whatever their status.
        if (status == HttpStatus.UNAUTHORIZED.value() || (e instanceof InsufficientScopeException)) {
            headers.set("WWW-Authenticate", String.format("%s %s", "Bearer", e.getSummary()));
        }

        // HttpStatus.valueOf throws IllegalArgumentException if the exception reports a code that
        // has no matching status.
        return new ResponseEntity<>(e, headers, HttpStatus.valueOf(status));
    }

    public void setAnalyzer(ThrowableAnalyzer analyzer) {
        this.analyzer = analyzer;
    }
}
