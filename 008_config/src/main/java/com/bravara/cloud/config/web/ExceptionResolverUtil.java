/*
 * Builds error responses for the exception resolver. handleException sends AJAX requests a JSON
 * body and other requests the error/500 template, each carrying the status and message. The other
 * helpers produce message text: the innermost cause's message, fixed text when the exception has
 * no message, or field errors joined with <br/>.
 */
package com.bravara.cloud.config.web;

import com.bravara.cloud.kit.HttpKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class ExceptionResolverUtil {
    public static final String LINE_SEPARATOR = "<br/>";

    public static ModelAndView handleException(HttpServletRequest request, int status, String error) {
        if (HttpKit.isAjaxWithRequest(request)) {
            return renderJsonView(status, error);
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("code", status);
            map.put("error", error);
            // 非标准状态码取前三位
            String code = String.valueOf(status);
            // Codes longer than three digits are cut to their first three, so 40012 becomes 400
            // while the model keeps 40012. HttpStatus.valueOf throws when the resulting code is
            // still not a known status.
            return new ModelAndView("error/500", map, HttpStatus.valueOf((code.length() > 3) ? Integer.parseInt(code.substring(0, 3)) : status));
        }
    }

    public static ModelAndView renderJsonView(int status, String message) {
        ModelAndView mv = new ModelAndView(new MappingJackson2JsonView())
                .addObject("success", false)
                .addObject("code", status)
                .addObject("message", message);
        // A known code sets the view status and its reason phrase directly. An unknown code falls
        // back to its first three digits: 50001 gives 500 and "Internal Server Error", while the
        // body's code stays 50001.
        return Optional.ofNullable(HttpStatus.resolve(status))
                .map(httpStatus -> {
                    mv.setStatus(httpStatus);
                    mv.addObject("error", httpStatus.getReasonPhrase());
                    return mv;
                })
                .orElseGet(() -> {
                    // 非标准状态码取前三位
                    String code = String.valueOf(status);
                    HttpStatus default_ = HttpStatus.valueOf((code.length() > 3) ? Integer.parseInt(code.substring(0, 3)) : status);
                    mv.setStatus(default_);
                    mv.addObject("error", default_.getReasonPhrase());
                    return mv;
                });
    }

    public static String trace(Throwable t) {
        // This recurses to the innermost cause and returns its message, which can be null.
        return (t.getCause() == null) ? t.getMessage() : trace(t.getCause());
    }

    public static String resolverException(Exception ex, String message) {
        // The outer message only decides whether trace is used; the text returned comes from the
        // root cause.
        return StringUtils.hasText(ex.getMessage()) ? trace(ex) : message;
    }

    public static String resolverBindException(BindingResult result) {
        List<FieldError> errorList = result.getFieldErrors();
        StringBuilder sb = new StringBuilder();
        for (FieldError fieldError : errorList) {
            sb.append("[").append(fieldError.getField()).append("]验证失败: ").append(fieldError.getDefaultMessage()).append(ExceptionResolverUtil.LINE_SEPARATOR);
        }
        if (sb.length() > 0) {
            // This removes the trailing separator, so two errors give "[a]验证失败: x<br/>[b]验证失败: y".
            // No field errors gives an empty string.
            sb.delete(sb.length() - ExceptionResolverUtil.LINE_SEPARATOR.length(), sb.length());
        }
        return sb.toString();
    }
}
