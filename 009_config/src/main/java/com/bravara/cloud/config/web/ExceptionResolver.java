/*
 * Turns an exception that escapes a Spring MVC handler into an error response for the client.
 * resolveException walks an ordered instanceof chain to pick an HTTP status and a message. It logs
 * the message with the exception, then answers AJAX requests, as judged by
 * HttpKit.isAjaxWithRequest, with a Jackson JSON view and all others with the error/500 view
 * carrying code and error. The messages come from three helpers: trace finds the deepest cause's
 * message, resolverException prefers that over a fixed fallback text, and resolverBindException
 * joins field validation errors.
 */
package com.bravara.cloud.config.web;

import com.bravara.cloud.kit.ClassKit;
import com.bravara.cloud.kit.HttpKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.lang.Nullable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.TransactionException;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * 全局异常的处理
 */
public class ExceptionResolver implements HandlerExceptionResolver {
    private static final Logger log = LoggerFactory.getLogger(ExceptionResolver.class);

    /**
     * Placed after each field error in resolverBindException; as an HTML line break it shows one
     * error per line in a page, and its length is used to cut the trailing copy.
     */
    private static final String LINE_SEPARATOR = "<br/>";

    @Override
    @Nullable
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, @Nullable Object handler, Exception ex) {
        String error;
        int status;
        // Computed on every call; the access-denied branch can only match when this is true.
        boolean hasSecurityClass = ClassKit.isExist("org.springframework.security.access.AccessDeniedException");

        // The first matching branch wins, so a subtype must be tested before its supertype, as
        // MissingServletRequestParameterException is tested before the
        // ServletRequestBindingException branch.
        if (ex instanceof HttpRequestMethodNotSupportedException) {
            status = HttpStatus.METHOD_NOT_ALLOWED.value();
            // Uses the exception's root-cause message when its own message has text; otherwise the
            // fallback names the HTTP method that was rejected.
            error = resolverException(ex, "不支持'" + request.getMethod() + "'请求方法");
        } else if (ex instanceof HttpMediaTypeNotSupportedException) {
            status = HttpStatus.UNSUPPORTED_MEDIA_TYPE.value();
            error = resolverException(ex, "不支持的MIME类型");
        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
            status = HttpStatus.NOT_ACCEPTABLE.value();
            error = resolverException(ex, "找不到可以匹配(接受)的MIME类型");
        } else if (ex instanceof MissingPathVariableException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            error = resolverException(ex, "URI缺少PATH类型方法参数");
        } else if (ex instanceof MissingServletRequestParameterException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "缺少请求参数");
        } else if (ex instanceof ServletRequestBindingException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "绑定异常");
        } else if (ex instanceof ConversionNotSupportedException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            error = resolverException(ex, "Bean属性未匹配合适的转换器");
        } else if (ex instanceof TypeMismatchException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "类型不匹配异常");
        } else if (ex instanceof HttpMessageNotReadableException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "消息不可读异常");
        } else if (ex instanceof HttpMessageNotWritableException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            error = resolverException(ex, "消息不可写异常");
        } else if (ex instanceof MethodArgumentNotValidException) {
            status = HttpStatus.BAD_REQUEST.value();
            MethodArgumentNotValidException validException = (MethodArgumentNotValidException) ex;
            // The message lists every field error of the binding result instead of using the
            // exception's own text.
            error = resolverBindException(validException.getBindingResult());
        } else if (ex instanceof MissingServletRequestPartException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "多部分请求名称未找到");
        } else if (ex instanceof BindException) {
            status = HttpStatus.BAD_REQUEST.value();
            BindException validException = (BindException) ex;
            error = resolverBindException(validException.getBindingResult());
        } else if (ex instanceof NoHandlerFoundException) {
            status = HttpStatus.NOT_FOUND.value();
            error = resolverException(ex, "找不到请求的资源");
        } else if (ex instanceof AsyncRequestTimeoutException) {
            status = HttpStatus.SERVICE_UNAVAILABLE.value();
            error = resolverException(ex, "异步请求超时");
        } else if (hasSecurityClass && ex instanceof AccessDeniedException) {
            status = HttpStatus.UNAUTHORIZED.value();
            error = resolverException(ex, "未授权");
        } else if (ex instanceof ConstraintViolationException) {
            status = HttpStatus.BAD_REQUEST.value();
            ConstraintViolationException validException = (ConstraintViolationException) ex;
            // Joins the property-and-message strings from BeanValidators with a comma and a space,
            // so one response reports every violated constraint.
            error = String.join(", ", BeanValidators.extractPropertyAndMessageAsList(validException.getConstraintViolations()));
        } else if (ex instanceof DataAccessException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            error = "数据访问异常";
            // The nested checks refine the text from general to specific: a DuplicateKeyException
            // is also a DataIntegrityViolationException, so it ends with the duplicate key text.
            // No exception detail goes into the message for data access errors.
            if (ex instanceof DataIntegrityViolationException) {
                error = "违反完整性约束";
                if (ex instanceof DuplicateKeyException) {
                    error = "违反主键唯一约束";
                }
            }
        } else if (ex instanceof HttpClientErrorException) {
            // 沿用客户端错误的状态码, 401 时返回未授权
            HttpClientErrorException error401Exception = (HttpClientErrorException) ex;
            // The downstream raw status is passed through, so a 404 from the remote call yields
            // 404 here; a 401 gets the fixed unauthorized text, and any other status gets the
            // root-cause message.
            status = error401Exception.getRawStatusCode();
            error = status == HttpStatus.UNAUTHORIZED.value() ? "未授权" : trace(ex);
        } else if (ex instanceof IllegalStateException) {
            // Subclasses count too, so a NumberFormatException lands in the
            // IllegalArgumentException branch with status 400.
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "非法状态");
        } else if (ex instanceof IllegalArgumentException) {
            status = HttpStatus.BAD_REQUEST.value();
            error = resolverException(ex, "非法参数");
        } else if (ex instanceof TransactionException) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            error = "提交事务异常";
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            // An unmatched exception becomes a 500 whose message is the deepest cause's message,
            // which is null when that cause carries none.
            error = trace(ex);
        }
        // Logs at error level with the full stack trace, before the response form is chosen.
        log.error(error, ex);
        // ajax 返回json
        if (HttpKit.isAjaxWithRequest(request)) return renderJsonView(error, status);
        // 页面返回错误视图
        Map<String, Object> map = new HashMap<>();
        map.put("code", status);
        map.put("error", error);
        // HttpStatus.valueOf throws IllegalArgumentException for a code it does not know, so
        // status must be one of its codes here.
        return new ModelAndView("error/500", map, HttpStatus.valueOf(status));
    }

    protected static String trace(Throwable t) {
        // Follows getCause until a throwable has none and returns that one's message; e.g. a
        // RuntimeException with message a wrapping an IOException with message b gives b.
        return Objects.isNull(t.getCause()) ? t.getMessage() : trace(t.getCause());
    }

    protected static String resolverException(Exception ex, String message) {
        // Tests the outer exception's message for text but returns the root cause's message; an
        // outer message that is null or blank gives the fixed text instead.
        return StringUtils.hasText(ex.getMessage()) ? trace(ex) : message;
    }

    protected static String resolverBindException(BindingResult result) {
        // Only field errors are read; object-level errors of the binding result are left out.
        List<FieldError> errorList = result.getFieldErrors();
        StringBuilder sb = new StringBuilder();
        // Errors for name with must not be blank and age with must be positive give [name]验证失败:
        // must not be blank<br/>[age]验证失败: must be positive once the last separator is cut.
        for (FieldError fieldError : errorList) {
            sb.append("[")
                    .append(fieldError.getField())
                    .append("]验证失败: ")
                    .append(fieldError.getDefaultMessage())
                    .append(LINE_SEPARATOR);
        }
        // 去掉末尾多余的分隔符
        if (sb.length() >= LINE_SEPARATOR.length()) {
            // The length guard keeps the result an empty string when the binding result has no
            // field errors, since there is then no separator to delete.
            sb.delete(sb.length() - LINE_SEPARATOR.length(), sb.length());
        }
        return sb.toString();
    }

    protected static ModelAndView renderJsonView(String message, int status) {
        // The JSON body holds success false, the given code and the message, and a new view is
        // built on each call.
        ModelAndView mv = new ModelAndView(new MappingJackson2JsonView())
                .addObject("success", false)
                .addObject("code", status)
                .addObject("message", message);

        String code = String.valueOf(status);
        // The HTTP status takes only the first three digits of the code, so 4001 sends status 400
        // while the body keeps 4001; a three-digit code is used as it is.
        mv.setStatus(HttpStatus.valueOf(code.length() > 3 ? Integer.valueOf(code.substring(0, 3)) : status));
        return mv;
    }
}
