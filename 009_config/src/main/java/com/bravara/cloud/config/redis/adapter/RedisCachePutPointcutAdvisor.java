/*
 * Selects only methods on which RedisCachePut is declared directly; an annotation placed only on
 * the class does not match, and call arguments never affect the result.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCachePut;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * 缓存存储切点配置
 */
public class RedisCachePutPointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    private static final long serialVersionUID = -4324714194257736410L;

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return method.isAnnotationPresent(RedisCachePut.class);
    }
}
