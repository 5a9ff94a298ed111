/*
 * Spring MVC exception resolver that turns a handler exception into an HTTP status and a readable
 * error text, then renders either a JSON view or the "error/500" page. resolveException walks an
 * instanceof chain in which the first matching branch sets both values, mostly through
 * resolverException and trace, which take the text from the innermost cause. Validation failures
 * are flattened by resolverBindException. Hystrix bad-request exceptions leave the chain early and
 * are parsed as JSON or XML by renderJsonView(Exception).
 */
package com.bravara.cloud.core.resolver;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.config.web.BeanValidators;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.kit.ClassKit;
import com.bravara.cloud.kit.HttpKit;
import com.bravara.cloud.kit.json.JSON;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.transaction.TransactionException;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * 功能：系统默认异常解析器
 */
public class ExceptionResolver implements HandlerExceptionResolver {
    private static final Logger log = LoggerFactory.getLogger(ExceptionResolver.class);
    /**
     * Separates field errors in resolverBindException, and its length is used there to cut off the
     * trailing copy.
     */
    private static final String LINE_SEPARATOR = "<br/>";

    /**
     * The spring-security and Hystrix presence checks run on every call, and each guards its
     * instanceof test through short-circuit &&, so those branches are skipped when the class is
     * absent.
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
			Object handler, Exception ex) {
        // 判断 spring-security 相关类是否存在?
        boolean hasSecurityClass = ClassKit.isExist("org.springframework.security.access.AccessDeniedException");
        // 判断 hystrix 相关类是否存在?
        boolean hasHystrixClass = ClassKit.isExist("com.netflix.hystrix.exception.HystrixBadRequestException");

        int status;
        String error;
        // Branches are tested in order and the first match wins, so moving a broader exception
        // type above a narrower one would hide the narrower one's status and text.
        if (hasSecurityClass && ex instanceof AccessDeniedException) {
            status = 401;
            error = resolverException(ex, "未授权");
        } else if (ex instanceof BindException) {
            status = 400;
            error = resolverBindException(((BindException) ex).getBindingResult());
        } else if (ex instanceof ConstraintViolationException) {
            status = 400;
            error = String.join(", ",
                    BeanValidators.extractPropertyAndMessageAsList(((ConstraintViolationException) ex).getConstraintViolations()));
        } else if (ex instanceof DataAccessException) {
            status = 500;
            error = "数据访问异常";

            // DataAccessException subtypes are refined inside this branch: a
            // DuplicateKeyException, also a DataIntegrityViolationException, passes both checks
            // and ends with the unique-key text, still at status 500.
            if (ex instanceof DataIntegrityViolationException) {
                error = "违反完整性约束";

                if (ex instanceof DuplicateKeyException) {
                    error = "违反主键唯一约束";
                }
            }
        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
            status = 406;
            error = resolverException(ex, "找不到可以匹配(接受)的MIME类型");
        } else if (ex instanceof HttpMediaTypeNotSupportedException) {
            status = 415;
            error = resolverException(ex, "不支持的MIME类型");
        } else if (ex instanceof HttpMessageNotReadableException) {
            status = 400;
            error = resolverException(ex, "消息不可读异常");
        } else if (ex instanceof HttpMessageNotWritableException) {
            status = 500;
            error = resolverException(ex, "消息不可写异常");
        } else if (ex instanceof HttpRequestMethodNotSupportedException) {
            status = 405;
            error = resolverException(ex, "不支持'" + request.getMethod() + "'请求方法");
        } else if (ex instanceof HttpClientErrorException) {
            // The status copies the remote response code, so 404 stays 404; only 401 gets a fixed
            // text, and every other code reports the innermost cause's message.
            status = ((HttpClientErrorException) ex).getRawStatusCode();
            error = status == 401 ? "未授权" : trace(ex);
        } else if (hasHystrixClass && ex instanceof HystrixBadRequestException) {
            // Returns before the log.error call below, so Hystrix bad requests are not logged
            // here, and their status comes from renderJsonView(Exception) instead of this chain.
            return renderJsonView(ex);
        } else if (ex instanceof IllegalStateException) {
            status = 400;
            error = resolverException(ex, "非法状态");
        } else if (ex instanceof IllegalArgumentException) {
            status = 400;
            error = resolverException(ex, "非法参数");
        } else if (ex instanceof MissingServletRequestParameterException) {
            status = 400;
            error = resolverException(ex, "缺少请求参数");
        } else if (ex instanceof MethodArgumentNotValidException) {
            status = 400;
            error = resolverBindException(((MethodArgumentNotValidException) ex).getBindingResult());
        } else if (ex instanceof NoHandlerFoundException) {
            status = 404;
            error = resolverException(ex, "找不到请求的资源");
        } else if (ex instanceof TypeMismatchException) {
            status = 400;
            error = resolverException(ex, "类型不匹配异常");
        } else if (ex instanceof TransactionException) {
            status = 500;
            error = "提交事务异常";
        } else if (ex instanceof ClientException) {
            // Client and service exceptions supply their own status, which reaches
            // HttpStatus.valueOf below; that method throws IllegalArgumentException for a code
            // with no HttpStatus constant.
            status = ((ClientException) ex).status();
            error = resolverException(ex, "客户端异常");
        } else if (ex instanceof ServiceException) {
            status = ((ServiceException) ex).status();
            error = resolverException(ex, "服务提供方异常");
        } else {
            status = 500;
            error = trace(ex);
        }

        log.error(error, ex);
        // && binds tighter than ||, so JSON is chosen for Ajax requests, or when spring-security
        // is present and the request is its wrapper; all others get the HTML view.
        if (HttpKit.isAjaxWithRequest(request)
                || hasSecurityClass && request instanceof SecurityContextHolderAwareRequestWrapper) {
            return renderJsonView(error, status);
        } else {
            // The page model carries code and error, and the view is sent with the resolved
            // status, not a fixed 500, despite the template name.
            Map<String, Object> map = new HashMap<>();
            map.put("code", status);
            map.put("error", error);
            return new ModelAndView("error/500", map, HttpStatus.valueOf(status));
        }
    }

    /**
     * 异常递归追踪
     */
    private static String trace(Throwable t) {
        // Follows getCause until a throwable has none and returns that one's message;
        // RuntimeException("a") caused by IOException("b") gives "b".
        return Objects.isNull(t.getCause()) ? t.getMessage() : trace(t.getCause());
    }

    /**
     * 解析异常信息
     */
    private static String resolverException(Exception ex, String message) {
        // The test looks only at ex's own message, but the text then comes from trace, so when ex
        // has a cause the innermost cause's message is shown; an empty or null message gives the
        // fallback.
        return StringUtils.hasText(ex.getMessage()) ? trace(ex) : message;
    }

    /**
     * 字段绑定异常解析
     */
    private static String resolverBindException(BindingResult result) {
        List<FieldError> errorList = result.getFieldErrors();
        StringBuilder sb = new StringBuilder();
        for (FieldError fieldError : errorList) {
            // Errors on name and age produce "[name]验证失败: m1<br/>[age]验证失败: m2" once the trailing
            // separator is cut below.
            sb.append("[")
                    .append(fieldError.getField())
                    .append("]验证失败: ")
                    .append(fieldError.getDefaultMessage())
                    .append(LINE_SEPARATOR);
        }
        // Keeps an empty error list returning "" instead of setting a negative length.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - LINE_SEPARATOR.length());
        }
        return sb.toString();
    }

    /**
     * 返回 JsonView
     */
    private static ModelAndView renderJsonView(Exception ex) {
        int status;
        String error;
        try {
            // Status 400 is set before parsing, so any exception from JSON.read or parse sends
            // control to the catch, which replaces it with 403.
            status = 400;
            error = parse(JSON.read(trace(ex)));
        } catch (Exception e) {
        	status = 403;
			// The fallback parses the same innermost message as XML and uses its message element
			// as the error text.
			JsonNode node = JSON.readXml(trace(ex));
            if (node.has("error")) {
                error = node.get("message").asText();
            } else {
                error = node.get("message").asText();
            }
        }

        return renderJsonView(error, status);
    }

    public static String parse(JsonNode node) {
        // Descends through nested "message" fields. {"message":{"message":"x"}} gives "x", a
        // non-empty object or array without one gives its JSON, and any other node its own text.
        return node.has("message") ? parse(node.get("message")) : node.isContainerNode() && node.size() > 0 ? node.toString() : node.asText();
    }

    /**
     * Puts success false, code and message in a JSON body and sets the same code as the HTTP
     * status.
     */
    private static ModelAndView renderJsonView(String message, int status) {
        ModelAndView mv = new ModelAndView(new MappingJackson2JsonView())
                .addObject("success", false)
                .addObject("code", status)
                .addObject("message", message);
        mv.setStatus(HttpStatus.valueOf(status));
        return mv;
    }
}
