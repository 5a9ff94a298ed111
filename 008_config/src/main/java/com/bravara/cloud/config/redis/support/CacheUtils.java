/*
 * Builds string cache keys from a method and its arguments.
 */
package com.bravara.cloud.config.redis.support;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 缓存工具
 */
public class CacheUtils {

    /**
     * 由方法与参数生成缓存KEY, e.g. {@code com.example.FooService.find:[1, a]}
     */
    public static String generateKey(Method method, Object[] params) {
        // deepToString prints nested arrays by content; a null params array gives "null".
        return method.getDeclaringClass().getName() + "." + method.getName() + ":" + Arrays.deepToString(params);
    }
}
