/*
 * Evaluates SpEL expressions against a per-thread context whose variables hold a method's
 * parameter values. A caller first fills the context with either putContext overload, then calls
 * parserEl as often as needed, and clears it with removeContext. Without that last step a pooled
 * thread keeps the previous context and the argument objects it references. The parser is one
 * shared static instance used by every thread.
 */
package com.bravara.cloud.config.redis.support;

import com.bravara.cloud.kit.ClassKit;

import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpELContext {
    private static final Logger log = LoggerFactory.getLogger(SpELContext.class);
    private static final ThreadLocal<EvaluationContext> LOCAL_CONTEXT = new ThreadLocal<>();
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private static void putContext(EvaluationContext context) {
        LOCAL_CONTEXT.set(context);
    }

    public static EvaluationContext getContext() {
        return LOCAL_CONTEXT.get();
    }

    public static void removeContext() {
        LOCAL_CONTEXT.remove();
    }

    public static void putContext(Class<?> clazz, Method method, Object[] args) throws Throwable {
        // Each name-to-value entry from getFieldMap becomes a variable, so an expression refers to
        // an argument as #name.
        Map<String, Object> params = ClassKit.getFieldMap(clazz, method.getDeclaringClass().getName(), method.getName(), args);
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (String key : params.keySet()) {
            context.setVariable(key, params.get(key));
        }
        putContext(context);
    }

    public static void putContext(Class<?> clazz, JoinPoint jp) throws Throwable {
        // The lookup uses the runtime class of the target object, not the declaring class of the
        // signature; Class.forName can throw ClassNotFoundException, which propagates to the
        // caller.
        String classType = jp.getTarget().getClass().getName();
        Class<?> clz = Class.forName(classType);
        Map<String, Object> params = ClassKit.getFieldMap(clazz, clz.getName(), jp.getSignature().getName(), jp.getArgs());
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (String key : params.keySet()) {
            context.setVariable(key, params.get(key));
        }
        putContext(context);
    }

    public static String parserEl(String el) {
        try {
            Expression exp = PARSER.parseExpression(el);
            // The result is converted to String; for example 'user:' + #id evaluates to user:42
            // when the argument id is 42.
            String key = exp.getValue(getContext(), String.class);
            log.trace("SpEL: {} >>> {}", el, key);
            return key;
        } catch (ExpressionException e) {
            log.warn("SpEL expression[{}] parser failed: {}", el, e.getMessage());
        }
        // On a parse or evaluation error the expression text itself is returned, so a plain key
        // such as orders, which fails to evaluate without a root object, passes through unchanged.
        return el;
    }
}
