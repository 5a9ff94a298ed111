/*
 * Publishes api route refresh notices around methods marked with RefreshRoute. For REMOVE,
 * doBefore looks up the affected apis before the method runs and parks them in a thread-local,
 * because the method may delete them. For other types, doAfterReturning looks up the single api by
 * id, stage and version after the method returns. The SpEL context set in doBefore stays live
 * through the method so warpEl can still evaluate afterwards. Both after advices clear that
 * context and the thread-local.
 */
package com.bravara.cloud.admin.aop;

import com.bravara.cloud.admin.aop.annotation.RefreshRoute;
import com.bravara.cloud.admin.service.apis.IRouteRefresh;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.message.ApiEventMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 接口路由刷新信息切面
 */
@Aspect
@Order
@Component
public class RouteRefreshAspectj {
    private static final Logger log = LoggerFactory.getLogger(RouteRefreshAspectj.class);
    /**
     * Used only for REMOVE, where the pre-removal snapshot is kept from doBefore until doAfterReturning.
     */
    private static final ThreadLocal<List<BaseApi>> LOCAL_APIS = new ThreadLocal<>();

    @Resource
    private IRouteRefresh routeRefreshService;

    /**
     * 定义拦截规则：拦截标记了 RefreshRoute 注解的方法
     */
    @Before("@annotation(refreshRoute)")
    public void doBefore(JoinPoint jp, RefreshRoute refreshRoute) throws Throwable {
        SpELContext.putContext(getClass(), jp);
        // REMOVE 移除路由配置的时候，先在方法执行前保存接口基本信息，供方法执行后发布通知使用
        if (ApiEventMessage.Type.REMOVE.equals(refreshRoute.type())) {
            // The evaluated id may be a comma-separated list; limit -1 keeps trailing empty
            // entries, so "a,b," gives three ids, the last one empty.
            String[] ids = warpEl(refreshRoute.id()).split(",", -1);
            List<BaseApi> v;
            // With no stage given, each id is looked up once per Stage value, so the snapshot
            // holds ids times stages entries, grouped by stage.
            if (StringUtils.isEmpty(refreshRoute.stage())) {
                v = Stream.of(Stage.values())
                        .flatMap(_stage -> Stream.of(ids).map(id -> routeRefreshService.get(id, _stage, null)))
                        .collect(Collectors.toList());
            } else {
                String stage = warpEl(refreshRoute.stage());
                // Stage.valueOf throws when the evaluated name is not a Stage constant, which
                // aborts the call before the method runs.
                v = Stream.of(ids)
                        .map(id -> routeRefreshService.get(id, Stage.valueOf(stage), null))
                        .collect(Collectors.toList());
            }
            LOCAL_APIS.set(v);
        }
    }

    /**
     * 处理异常信息：拦截标记了 RefreshRoute 注解的方法
     */
    @AfterThrowing("@annotation(refreshRoute)")
    public void doAfterThrowing(RefreshRoute refreshRoute) {
        SpELContext.removeContext();
        LOCAL_APIS.remove();
    }

    /**
     * 注解拦截后调用：拦截标记了 RefreshRoute 注解的方法
     */
    @AfterReturning("@annotation(refreshRoute)")
    public void doAfterReturning(RefreshRoute refreshRoute) {
        // 发布接口路由刷新通知
        List<BaseApi> apis = new ArrayList<>();
        if (ApiEventMessage.Type.REMOVE.equals(refreshRoute.type())) {
            // A missing snapshot simply yields an empty list to publish.
            Optional.ofNullable(LOCAL_APIS.get()).ifPresent(apis::addAll);
        } else {
            // Here the stage must have text: warpEl passes an empty or null value through
            // unchanged, and Stage.valueOf then throws.
            apis.add(routeRefreshService.get(warpEl(refreshRoute.id()), Stage.valueOf(warpEl(refreshRoute.stage())), warpEl(refreshRoute.ver())));
        }

        routeRefreshService.publish(apis, refreshRoute.type());
        apis.forEach(api -> log.debug(">>>>>> 发布 {} 路由通知 >>> {} ", refreshRoute.type(), api.getPath()));
        SpELContext.removeContext();
        LOCAL_APIS.remove();
    }

    /**
     * Evaluates only strings with text; null or blank values are returned as they are, without
     * parsing.
     */
    private static String warpEl(String el) {
        return StringUtils.hasText(el) ? SpELContext.parserEl(el) : el;
    }
}
