package com.bravara.cloud.config.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存存储注解
 * <p>
 * 使用示例如下:
 * <pre>
 *    &#64;Service
 *    public class SomeServiceImpl implements SomeService {
 *
 *        &#64;Resource
 *        private SomeDao someDao;
 *
 *        &#64;Override
 *        &#64;RedisCachePut(cacheName = "dataDictionaryType", key = "#result.id")
 *        public List&lt;SomeEntity&gt; getAll() {
 *          return someDao.findAll();
 *        }
 *
 *    }
 *
 *    &#64;Service
 *    &#64;RedisCachePut(cacheName = "dataDictionaryType", key = "#result.id")
 *    public class SomeServiceImpl implements SomeService {
 *
 *        &#64;Resource
 *        private SomeDao someDao;
 *
 *        &#64;Override
 *        public List&lt;SomeEntity&gt; getAll() {
 *          return someDao.findAll();
 *        }
 *
 *    }
 *
 * </pre>
 * </p>
 *
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCachePut {

    /**
     * 缓存名称,对应Redis HashKey
     *
     * @return
     */
    String cacheName() default "";

    /**
     * 缓存KEY
     *
     * @return
     */
    String key();

    /**
     * 缓存有效期(单位:秒,默认永久有效)
     *
     * @return
     */
    long expire() default 0;
}
