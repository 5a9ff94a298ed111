/*
 * Turns an exception escaping a Spring MVC handler into an error reply. An instanceof chain picks
 * a fixed message and HTTP status, and the exception is then logged with its stack. For ajax
 * requests the reply is a JSON body written straight to the response; otherwise it is an error
 * view whose model holds the code and message.
 */
package com.bravara.cloud.core.web.resolver;

import com.bravara.cloud.core.web.WebResult;
import com.bravara.cloud.exception.NoPermissionException;
import com.bravara.cloud.kit.HttpKit;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局异常处理
 */
public class ExceptionResolver implements HandlerExceptionResolver {
    private final static Logger log = LoggerFactory.getLogger(ExceptionResolver.class);

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        String error;
        int status;
        // First match wins, so order matters: in Spring ConversionNotSupportedException is a
        // subclass of TypeMismatchException, and it is checked first so it gets 500 instead of
        // 400.
        if (ex instanceof ConversionNotSupportedException) {
            error = "消息转换异常.";
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
            error = "找不到可以匹配(接受)的MIME类型.";
            status = HttpServletResponse.SC_NOT_ACCEPTABLE;
        } else if (ex instanceof HttpMediaTypeNotSupportedException) {
            error = "不支持的MIME类型.";
            status = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
        } else if (ex instanceof HttpMessageNotReadableException) {
            error = "消息不可读异常.";
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (ex instanceof HttpMessageNotWritableException) {
            error = "消息不可写异常.";
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (ex instanceof HttpRequestMethodNotSupportedException) {
            // Only this message includes request data, e.g. DELETE gives "不支持的请求方法:DELETE" with
            // 405.
            error = "不支持的请求方法:" + request.getMethod();
            status = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        } else if (ex instanceof TypeMismatchException) {
            error = "类型不匹配异常.";
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (ex instanceof MissingServletRequestParameterException) {
            error = "请求出错.";
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (ex instanceof NoHandlerFoundException) {
            error = "找不到请求的资源.";
            status = HttpServletResponse.SC_NOT_FOUND;
        } else if (ex instanceof SQLException) {
            error = "数据库操作异常.";
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } else if (ex instanceof IllegalArgumentException) {
            error = "非法参数.";
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (ex instanceof NoPermissionException) {
            error = "您没有权限访问此资源.";
            status = HttpServletResponse.SC_UNAUTHORIZED;
        } else {
            // Anything unmatched keeps its own message, which may be null, and maps to 500.
            error = ex.getMessage();
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }

        // 打印异常堆栈
        log.error(ex.getMessage(), ex);

        // Ajax detection is left to HttpKit. Content type, encoding and status are set before the
        // write so they apply before the response is committed.
        if (HttpKit.isAjaxWithRequest(request)) {
            try {
                response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                response.setCharacterEncoding("UTF-8");
                response.setStatus(status);
                // Body example for a missing parameter:
                // {"success":false,"message":"请求出错.","code":400}.
                response.getWriter().print(WebResult.error(error).put("code", status));
                response.getWriter().close();
            } catch (Exception e) {
                // Write failures are printed and swallowed; the method still returns null.
                e.printStackTrace();
            }
            // Null tells Spring this resolver produced no view; the body has already been written
            // and the writer closed.
            return null;
        } else {
            Map<String, Object> map = Maps.newHashMap();
            map.put("code", status);
            map.put("error", error);
            // The view name is always error/500 whatever the status, while the model code and the
            // response status carry the mapped value, e.g. 404 for NoHandlerFoundException.
            return new ModelAndView("error/" + HttpServletResponse.SC_INTERNAL_SERVER_ERROR, map, HttpStatus.valueOf(status));
        }
    }
}
