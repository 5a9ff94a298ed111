package com.bravara.cloud.config.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存存取注解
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
 *        public SomeEntity findById(int id) {
 *          return someDao.findById(id);
 *        }
 *
 *        &#64;Override
 *        &#64;RedisCacheable(cacheName = "dataDictionaryType", key = "#id", clz = SomeEntity.class)
 *        public List&lt;SomeEntity&gt; getAll() {
 *          return someDao.findAll();
 *        }
 *
 *        &#64;Override
 *        &#64;RedisCacheable(cacheName = "dataDictionaryType", key = "#id", expire = 5 * 60, clz = SomeEntity.class)
 *        public List&lt;SomeEntity&gt; getByState(int state) {
 *          return someDao.getByState(state);
 *        }
 *    }
 *
 *    &#64;Service
 *    &#64;RedisCacheable(cacheName = "dataDictionaryType", key = "#id", clz = SomeEntity.class)
 *    public class SomeServiceImpl implements SomeService {
 *
 *         &#64;Resource
 *         private SomeDao someDao;
 *
 *         &#64;Override
 *         public List&lt;SomeEntity&gt; getAll() {
 *           return someDao.findAll();
 *         }
 *
 *         &#64;Override
 *         public List&lt;SomeEntity&gt; getByState(int state) {
 *           return someDao.getByState(state);
 *         }
 *     }
 * </pre>
 * </p>
 *
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCacheable {

    /**
     * 缓存名称,对应Redis HashKey
     *
     * @return
     */
    String cacheName() default "";

    /**
     * 缓存KEY(SpEL), 为空时由方法与参数生成
     *
     * @return
     */
    String key() default "";

    /**
     * 缓存有效期(单位:秒,默认永久有效)
     *
     * @return
     */
    long expire() default 0;

    /**
     * 类型（主要是集合类,其他类型可不维护）
     *
     * @return
     */
    Class<?> clz() default Object.class;
}
