/*
 * At startup, finds every bean marked AutoApi and, for each public method carrying Api, builds a
 * BaseApi through ApiFilter and stores it in a Redis hash for documentation. It is active only
 * when a RedisHashCache bean exists.
 */
package com.bravara.cloud.core.api;

import com.bravara.cloud.core.api.annotation.Api;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.domain.api.BaseApi;

import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 接口文档自动配置器
 *
 */
@ConditionalOnBean(RedisHashCache.class)
public class CollectorContextAutoConfiguration implements ApplicationContextAware {
    @Resource
    private RedisHashCache<BaseApi> redisHashCache;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Proxied beans are unwrapped to their target class so that the annotations on the real
        // class and its methods are read.
        Optional.of(applicationContext.getBeansWithAnnotation(AutoApi.class)).ifPresent(map ->
                map.forEach((name, bean) -> register(AopUtils.isAopProxy(bean) ? AopUtils.getTargetClass(bean) : bean.getClass())));
    }

    private void register(Class<?> clazz) {
        AutoApi autoApi = clazz.getAnnotation(AutoApi.class);
        // Only the first class-level RequestMapping value (or path) becomes the prefix; without one
        // the prefix is "".
        final String path = Optional.ofNullable(clazz.getAnnotation(RequestMapping.class))
                .map(rm -> rm.value().length > 0 ? rm.value() : rm.path())
                .filter(val -> val.length > 0)
                .map(val -> val[0])
                .orElse("");
        // getMethods also returns inherited public methods, so annotated methods in superclasses
        // are registered too.
        Stream.of(clazz.getMethods())
                .filter(method -> method.isAnnotationPresent(Api.class))
                .forEach(method -> {
                    // Each method gets a new BaseApi, because ApiFilter appends to the path and
                    // would otherwise stack paths from earlier methods.
                    BaseApi api = new BaseApi().setPath(path).setGroupName(autoApi.value());
                    ApiFilter.filter(api, method);
                    // One hash per stage is keyed by path alone, so two methods with the same
                    // stage and path, even with different HTTP methods, replace each other and the
                    // last one wins.
                    redisHashCache.put("bravara:api:doc:" + api.getStage(), api.getPath(), api);
                });
    }
}
