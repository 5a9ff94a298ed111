/*
 * Re-publishes a circuit-breaker (hystrix) configuration after a method marked with RefreshHystrix
 * returns normally. Before the call, the annotation's SpEL id expression is evaluated against the
 * join point and stored as a request attribute, and that request is parked in a thread-local.
 * After a normal return the id is read back and the entity is loaded with its apis initialized.
 * The enabled, staged apis are attached to it, and a message goes out on the hystrix stream once
 * all apis have been republished. The exception path only clears the thread-local, so nothing is
 * published when the method throws.
 */
package com.bravara.cloud.admin.aop;

import com.bravara.cloud.admin.aop.annotation.RefreshHystrix;
import com.bravara.cloud.admin.domain.apis.Hystrix;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.admin.service.apis.impl.HystrixService;
import com.bravara.cloud.admin.support.ApplicationCommon;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseHystrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 接口熔断配置刷新切面
 */
@Aspect
@Order
@Component
public class HystrixRefreshAspectj {
    private static final Logger log = LoggerFactory.getLogger(HystrixRefreshAspectj.class);
    /**
     * Carries the current request from doBefore to the after advice on the same thread; both after
     * advices remove it so a pooled thread does not keep a stale request.
     */
    private static final ThreadLocal<HttpServletRequest> HYSTRIX_LOCAL_REQUEST = new ThreadLocal<>();
    private static final String KEY = "hystrixId";

    @Resource
    private HystrixService hystrixService;
    @Resource
    private IApi apiService;

    /**
     * 定义拦截规则：拦截标记了 RefreshHystrix 注解的方法
     */
    @Before("@annotation(refreshHystrix)")
    public void doBefore(JoinPoint jp, RefreshHystrix refreshHystrix) throws Throwable {
        // The SpEL context must be set before parserEl runs and can be cleared right after,
        // because doBefore is the only advice here that evaluates an expression.
        SpELContext.putContext(getClass(), jp);
        // 自动获取标记RefreshHystrix注解的方法请求中的参数id的值
        Optional.ofNullable(WebContext.getRequest()).ifPresent(request -> {
            request.setAttribute(KEY, SpELContext.parserEl(refreshHystrix.id()));
            HYSTRIX_LOCAL_REQUEST.set(request);
        });
        SpELContext.removeContext();
    }

    /**
     * 处理异常信息：拦截标记了 RefreshHystrix 注解的方法
     */
    @AfterThrowing("@annotation(refreshHystrix)")
    public void doAfterThrowing(RefreshHystrix refreshHystrix) {
        HYSTRIX_LOCAL_REQUEST.remove();
    }

    /**
     * 注解拦截后调用：拦截标记了 RefreshHystrix 注解的方法
     */
    @AfterReturning("@annotation(refreshHystrix)")
    public void doAfterReturning(JoinPoint jp, RefreshHystrix refreshHystrix) {
        HttpServletRequest request = HYSTRIX_LOCAL_REQUEST.get();
        HYSTRIX_LOCAL_REQUEST.remove();
        // A method called with no arguments publishes nothing, even when an id was captured.
        if (ArrayUtils.isEmpty(jp.getArgs())) {
            return;
        }

        // 发布熔断配置通知
        Optional.ofNullable(request).map(r -> r.getAttribute(KEY)).map(v -> (String) v).ifPresent(hystrixId -> {
            Hystrix hystrix = getHystrix(hystrixId);
            // An id that finds no entity, or an entity reported as new, stops here without
            // publishing.
            if (Objects.isNull(hystrix) || hystrix.isNew()) {
                return;
            }

            // Keeps only apis whose stage is present and enabled, stamping each with its parent id
            // as sn and with the stage value; three apis where one has no stage and one a disabled
            // stage yield a list of one. A null api collection gives an empty list, and the
            // message is still sent.
            List<BaseApi> baseApis = (List) Optional.ofNullable(hystrix.getApis()).map(apis ->
                    apis.stream()
                            .filter(api -> Objects.nonNull(api.getApiStage()))
                            .filter(api -> api.getApiStage().isEnabled())
                            .map(api -> api.setSn(api.getParentId()).setStage(api.getApiStage().getStage()))
                            .collect(Collectors.toList())
            ).orElseGet(ArrayList::new);
            publish(hystrix.setBaseApis(baseApis));
            log.debug("发布熔断配置通知 - [{}]熔断配置总共绑定[{}]个API", hystrix.getName(), hystrix.getBaseApis().size());
        });
    }

    private Hystrix getHystrix(String id) {
        // The initializer forces the lazy apis collection to load inside findById, so the stream
        // above can read it after the service call returns.
        hystrixService.setLazyInitializer(hystrix -> Hibernate.initialize(hystrix.getApis()));
        return (Hystrix) hystrixService.findById(id);
    }

    private void publish(BaseHystrix baseHystrix) {
        // All apis are republished page by page before the hystrix message is sent.
        apiService.publishAllByPage();
        ApplicationCommon.getApiMessageStreamClient().apiHystrixStreamOutput().send(baseHystrix.toMessage());
    }
}
