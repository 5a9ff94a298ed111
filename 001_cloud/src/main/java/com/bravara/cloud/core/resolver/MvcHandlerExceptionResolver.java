/*
 * Turns exceptions thrown by Spring MVC handlers into error responses by testing the exception
 * type in a fixed order: Hystrix bad requests, ClientException, ServiceException, then
 * OAuth2Exception. Hystrix and OAuth2 cases render a JSON view at once from a status and message.
 * Client and service cases first work out a status and a message, then pass both to
 * ExceptionResolverUtil.handleException. Any other exception is logged and yields null, so Spring
 * tries the next resolver in its chain.
 */
package com.bravara.cloud.core.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.config.web.ExceptionResolverUtil;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.kit.ClassKit;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

public class MvcHandlerExceptionResolver extends AbstractHandlerExceptionResolver {

    private final static Logger log = LoggerFactory.getLogger(MvcHandlerExceptionResolver.class);

    /**
     * Field name that handleHystrixException reads the message text from, in both the JSON and the
     * XML form of the trace.
     */
    public static final String ERROR_DESC = "message";

    @Nullable
    @Override
    public ModelAndView doResolveException(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, Object handler, @NonNull Exception ex) {
        Integer status = null;
        String error = null;
        // The class lookup runs on every call, and the Hystrix branch is taken only when that
        // class is present.
        boolean hasHystrixClass = ClassKit.isExist("com.netflix.hystrix.exception.HystrixBadRequestException");
        if (hasHystrixClass && ex instanceof HystrixBadRequestException) {
            return handleHystrixException(ex);
        } else if (ex instanceof ClientException) {
            ClientException e = (ClientException) ex;
            // A GENERAL client error is answered with HTTP 200 instead of an error status; every
            // other error type uses the exception's own error code as the status.
            status = ClientException.ErrorType.GENERAL.equals(e.getErrorType()) ? HttpStatus.OK.value() : e.getErrorCode();
            error = ExceptionResolverUtil.resolverException(ex, "客户端异常");
        } else if (ex instanceof ServiceException) {
            status = ((ServiceException) ex).status();
            error = ExceptionResolverUtil.resolverException(ex, "服务提供方异常");
        } else if (ex instanceof OAuth2Exception) {
            OAuth2Exception e = (OAuth2Exception) ex;
            return ExceptionResolverUtil.renderJsonView(e.getHttpErrorCode(), e.getMessage());
        }
        // The Hystrix and OAuth2 branches return before this point, so only client, service and
        // unrecognised exceptions are logged.
        log.error(ex.getMessage(), ex);
        // Status and message must both be set; a null result tells the resolver chain that this
        // exception was not handled here.
        return Objects.nonNull(status) && Objects.nonNull(error) ?
                ExceptionResolverUtil.handleException(request, status, error) : null;
    }

    /**
     * 处理Hystrix异常
     *
     * @param ex Exception
     * @return ModelAndView
     */
    private ModelAndView handleHystrixException(Exception ex) {
        int status;
        String error;
        try {
            String trace = ExceptionResolverUtil.trace(ex);
            // The trace text is first read as JSON, with fallbacks for each missing field.
            JsonNode result = JSON.read(trace);
            // A "message" field gives the error text; without it the whole trace becomes the
            // message.
            error = result.has(ERROR_DESC) ? result.get(ERROR_DESC).asText() : trace;
            // A "code" field gives the HTTP status, otherwise 400; a body of
            // {"code":409,"message":"x"} gives 409 and "x".
            status = result.has("code") ? result.get("code").asInt() : HttpStatus.BAD_REQUEST.value();
        } catch (Exception e) {
            // When the trace is not valid JSON, it is read as XML instead and the status is fixed
            // at 403.
            status = HttpStatus.FORBIDDEN.value();
            error = JSON.readXml(ExceptionResolverUtil.trace(ex)).get(ERROR_DESC).asText();
        }
        return ExceptionResolverUtil.renderJsonView(status, error);
    }
}
