/*
 * Keeps a per-thread SpEL evaluation context that holds the intercepted call's arguments as
 * variables, so cache key expressions can refer to them. Callers set it with a public putContext
 * overload, evaluate keys with parserEl, and then call removeContext. A second put on the same
 * thread replaces the first.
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
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Spring expression parser(SpEL) context
 */
public class SpELContext {
    private static final Logger log = LoggerFactory.getLogger(SpELContext.class);
    /**
     * Each thread has one context, and it stays set until removeContext, so each set must be
     * paired with a removal or a pooled thread keeps stale variables for later calls.
     */
    private final static ThreadLocal<EvaluationContext> LOCAL_CONTEXT = new ThreadLocal<>();

    /**
     * put local context
     *
     * @param context
     */
    private static void putContext(EvaluationContext context) {
        SpELContext.LOCAL_CONTEXT.set(context);
    }

    /**
     * get local context
     *
     * @return
     */
    public static EvaluationContext getContext() {
        return SpELContext.LOCAL_CONTEXT.get();
    }

    /**
     * remove local context
     */
    public static void removeContext() {
        log.debug("Remove expression parser(SpEL) context.");
        SpELContext.LOCAL_CONTEXT.remove();
    }

    /**
     * Put local context paramNames and args
     *
     * @param cls    Perspective class
     * @param method
     * @param args
     */
    public static void putContext(Class cls, Method method, Object[] args) throws Throwable {
        log.debug("Set expression parser(SpEL) context.");
        // Each entry of the returned map becomes a SpEL variable, so a key of #id reads the entry
        // named id.
        Map<String, Object> params = ClassKit.getFieldMap(cls, method.getDeclaringClass().getName(), method.getName(), args);
        EvaluationContext context = new StandardEvaluationContext();
        for (String key : params.keySet()) {
            context.setVariable(key, params.get(key));
        }
        SpELContext.putContext(context);
    }

    /**
     * Put in the local context
     *
     * @param cls Perspective class
     * @param jp  join point it contains some attribute like method paramNames
     */
    public static void putContext(Class cls, JoinPoint jp) throws Throwable {
        log.debug("Set expression parser(SpEL) context.");
        // Unlike the Method overload, this uses the target object's runtime class name, loaded
        // through Class.forName, which throws ClassNotFoundException if that name cannot be
        // loaded.
        String classType = jp.getTarget().getClass().getName();
        Class<?> clazz = Class.forName(classType);
        Map<String, Object> params = ClassKit.getFieldMap(cls, clazz.getName(), jp.getSignature().getName(), jp.getArgs());
        EvaluationContext context = new StandardEvaluationContext();
        for (String key : params.keySet()) {
            context.setVariable(key, params.get(key));
        }
        SpELContext.putContext(context);
    }

    /**
     * parser expression language
     *
     * @param el EL
     * @return
     */
    public static String parserEl(String el) {
        ExpressionParser parser = new SpelExpressionParser();
        // A malformed expression throws ParseException here, and literal text needs quotes, as in
        // 'user:' + #id.
        Expression exp = parser.parseExpression(el);
        // The result is converted to String, so with id bound to 42 the key 'user:' + #id yields
        // user:42.
        String key = exp.getValue(getContext(), String.class);
        log.debug("Parser Expression Language(SpEL) >>> {} >>> {}", el, key);
        return key;
    }
}
