/*
 * Selects only methods on which RedisCacheable is declared directly; an annotation placed only on
 * the class does not match, and call arguments never affect the result.
 */
package com.bravara.cloud.config.redis.adapter;

import com.bravara.cloud.config.redis.RedisCacheable;

import java.lang.reflect.Method;

import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;

/**
 * 缓存存取切点配置
 */
public class RedisCacheablePointcutAdvisor extends StaticMethodMatcherPointcutAdvisor {
    private static final long serialVersionUID = -5819803389135259940L;

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return method.isAnnotationPresent(RedisCacheable.class);
    }
}
