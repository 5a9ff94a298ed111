package com.bravara.cloud.config.redis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存删除注解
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
 *        &#64;RedisCacheEvict(cacheName = "dataDictionaryType", key = "#id")
 *        public int removeDataDictionary(int id) {
 *          return someDao.delete(id);
 *        }
 *    }
 *
 *    &#64;Service
 *    &#64;RedisCacheEvict(cacheName = "dataDictionaryType", key = "#someEntity.id")
 *    public class SomeServiceImpl implements SomeService {
 *
 *        // 需要保证方法第一个参数是对象参数
 *        &#64;RedisCacheEvict(cacheName = "dataDictionaryType", key = "#someEntity.id")
 *        public int removeDataDictionary(SomeEntity someEntity) {
 *          int num = someDao.update(someEntity);
 *        }
 *    }
 * </pre>
 * </p>
 *
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisCacheEvict {

    /**
     * 缓存名称,对应Redis HashKey
     *
     * @return
     */
    String cacheName() default "";

    /**
     * 缓存KEY(SpEL), 为空时删除整个缓存
     *
     * @return
     */
    String key() default "";
}
