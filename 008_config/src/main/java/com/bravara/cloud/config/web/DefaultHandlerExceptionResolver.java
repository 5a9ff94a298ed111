/*
 * Turns exceptions that escape MVC handlers into an HTTP status and a readable message, then
 * passes both to ExceptionResolverUtil.handleException, which renders a JSON or HTML error view.
 * The instanceof chain is tested top to bottom and the first match wins, so a subtype has to stay
 * above its supertype, for example DuplicateKeyException inside the DataAccessException branch.
 * Exceptions that match no branch, or that produce a null message, make the method return null.
 * The next resolver or the servlet container then handles them. This resolver is added last in the
 * chain built by WebMvcAutoConfiguration.
 */
package com.bravara.cloud.config.web;

import com.bravara.cloud.kit.CastUtils;
import com.bravara.cloud.kit.ClassKit;


import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.transaction.TransactionException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * 全局异常处理
 */
public class DefaultHandlerExceptionResolver extends AbstractHandlerExceptionResolver {
    /**
     * The order is set to the lowest precedence. The warn log category makes the base class log
     * each resolved exception at warn level under this class name.
     */
    public DefaultHandlerExceptionResolver() {
        this.setOrder(Integer.MAX_VALUE);
        this.setWarnLogCategory(this.getClass().getName());
    }

    @Nullable
    @Override
    public ModelAndView doResolveException(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @Nullable Object handler, @NonNull Exception ex) {
        Integer status = null;
        String error = null;
        // This checks by name for the Spring Security exception class; the AccessDeniedException
        // branch below is reached only when this flag is true, and it is recomputed on every call.
        boolean hasSecurityClass = ClassKit.isExist("org.springframework.security.access.AccessDeniedException");

        if (ex instanceof HttpRequestMethodNotSupportedException) {
            status = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            // resolverException returns the root cause's message when the exception has message
            // text of its own, otherwise the fixed Chinese text given here.
            error = ExceptionResolverUtil.resolverException(ex, "不支持\'" + request.getMethod() + "\'请求方法");
        } else if (ex instanceof HttpMediaTypeNotSupportedException) {
            status = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
            error = ExceptionResolverUtil.resolverException(ex, "不支持的MIME类型");
        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
            status = HttpServletResponse.SC_NOT_ACCEPTABLE;
            error = ExceptionResolverUtil.resolverException(ex, "找不到可以匹配(接受)的MIME类型");
        } else if (ex instanceof MissingPathVariableException) {
            // This answers with 500 because a missing path variable comes from a mismatch between
            // the URI template and the handler, not from the client's input.
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            error = ExceptionResolverUtil.resolverException(ex, "URI缺少PATH类型方法参数");
        } else if (ex instanceof MissingServletRequestParameterException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "缺少请求参数");
        } else if (ex instanceof ServletRequestBindingException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "绑定异常");
        } else if (ex instanceof ConversionNotSupportedException) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            error = ExceptionResolverUtil.resolverException(ex, "Bean属性未匹配合适的转换器");
        } else if (ex instanceof TypeMismatchException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "类型不匹配异常");
        } else if (ex instanceof HttpMessageNotReadableException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "消息不可读异常");
        } else if (ex instanceof HttpMessageNotWritableException) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            error = ExceptionResolverUtil.resolverException(ex, "消息不可写异常");
        } else if (ex instanceof MethodArgumentNotValidException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            // Every field error is listed, one per line, joined with the <br/> separator.
            error = ExceptionResolverUtil.resolverBindException(((MethodArgumentNotValidException) ex).getBindingResult());
        } else if (ex instanceof MissingServletRequestPartException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "缺少多部分请求头标识");
        } else if (ex instanceof MultipartException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "多部分请求异常");
        } else if (ex instanceof BindException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            // This formats field errors in the same way as the validation branch above.
            error = ExceptionResolverUtil.resolverBindException(((BindException) ex).getBindingResult());
        } else if (ex instanceof NoHandlerFoundException) {
            status = HttpServletResponse.SC_NOT_FOUND;
            error = ExceptionResolverUtil.resolverException(ex, "找不到请求的资源");
        } else if (ex instanceof AsyncRequestTimeoutException) {
            status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            error = ExceptionResolverUtil.resolverException(ex, "异步请求超时");
        } else if (hasSecurityClass && ex instanceof AccessDeniedException) {
            // Access denial is answered with 401 here, not 403.
            status = HttpServletResponse.SC_UNAUTHORIZED;
            error = ExceptionResolverUtil.resolverException(ex, "未授权");
        } else if (ex instanceof ConstraintViolationException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            // Each violation's property and message are joined with commas. There is no fallback
            // text, so an empty violation set gives an empty string, which still passes the null
            // check at the end.
            error = String.join(", ", BeanValidators.extractPropertyAndMessageAsList(((ConstraintViolationException) CastUtils.cast(ex)).getConstraintViolations()));
        } else if (ex instanceof DataAccessException) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            error = "数据访问异常";
            // The nested checks go from general to specific, so the most specific message wins:
            // DuplicateKeyException is a DataIntegrityViolationException, which is a
            // DataAccessException. Only fixed text is returned, never database details.
            if (ex instanceof DataIntegrityViolationException) {
                error = "违反完整性约束";
                if (ex instanceof DuplicateKeyException) {
                    error = "违反主键唯一约束";
                }
            }
        } else if (ex instanceof HttpClientErrorException) {
            // The status is copied from the remote response, so a 404 from a downstream call
            // becomes a 404 here. A 401 gets the fixed unauthorized text; any other status gets
            // the deepest cause's message.
            status = ((HttpClientErrorException) CastUtils.cast(ex)).getRawStatusCode();
            error = (status == HttpServletResponse.SC_UNAUTHORIZED) ? "未授权" : ExceptionResolverUtil.trace(ex);
        } else if (ex instanceof IllegalStateException) {
            // Generic state and argument errors raised by application code are reported as client
            // errors (400).
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "非法状态");
        } else if (ex instanceof IllegalArgumentException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            error = ExceptionResolverUtil.resolverException(ex, "非法参数");
        } else if (ex instanceof TransactionException) {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            error = "提交事务异常";
        }
        // error can be null even after a match, for example when the exception has a message but
        // its root cause has none. Then null is returned and the exception goes on unresolved.
        return (status != null && error != null) ? ExceptionResolverUtil.handleException(request, status, error) : null;
    }
}
