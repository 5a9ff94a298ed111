/*
 * Re-publishes an api flow-limit strategy after a method marked with RefreshStrategy returns
 * normally. Before the call, the annotation's SpEL id expression is evaluated and stored as a
 * request attribute, and the request is parked in a thread-local. After a normal return the id is
 * read back and the strategy is loaded with its api links initialized. Only strategies of type
 * API_FLOW_LIMIT go on: their linked apis are attached, all apis are republished, and a message is
 * sent on the strategy stream. A thrown exception only clears the thread-local.
 */
package com.bravara.cloud.admin.aop;

import com.bravara.cloud.admin.aop.annotation.RefreshStrategy;
import com.bravara.cloud.admin.domain.apis.Strategy;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.admin.service.apis.impl.StrategyService;
import com.bravara.cloud.admin.support.ApplicationCommon;
import com.bravara.cloud.config.redis.support.SpELContext;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseStrategy;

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
 * 接口流控策略配置刷新切面
 */
@Aspect
@Order
@Component
public class StrategyRefreshAspectj {
    private static final Logger log = LoggerFactory.getLogger(StrategyRefreshAspectj.class);
    /**
     * Holds the request between doBefore and the after advices on one thread; each after advice
     * removes it to keep pooled threads from reusing a stale request.
     */
    private static final ThreadLocal<HttpServletRequest> STRATEGY_LOCAL_REQUEST = new ThreadLocal<>();
    private static final String KEY = "strategyId";

    @Resource
    private StrategyService strategyService;
    @Resource
    private IApi apiService;

    /**
     * 定义拦截规则：拦截标记了 RefreshStrategy 注解的方法
     */
    @Before("@annotation(refreshStrategy)")
    public void doBefore(JoinPoint jp, RefreshStrategy refreshStrategy) throws Throwable {
        // The context is needed only while parserEl evaluates the id, so it is removed at the end
        // of doBefore.
        SpELContext.putContext(getClass(), jp);
        // 自动获取标记RefreshStrategy注解的方法请求中的参数id的值
        Optional.ofNullable(WebContext.getRequest()).ifPresent(request -> {
            request.setAttribute(KEY, SpELContext.parserEl(refreshStrategy.id()));
            STRATEGY_LOCAL_REQUEST.set(request);
        });
        SpELContext.removeContext();
    }

    /**
     * 处理异常信息：拦截标记了 RefreshStrategy 注解的方法
     */
    @AfterThrowing("@annotation(refreshStrategy)")
    public void doAfterThrowing(RefreshStrategy refreshStrategy) {
        STRATEGY_LOCAL_REQUEST.remove();
    }

    /**
     * 注解拦截后调用：拦截标记了 RefreshStrategy 注解的方法
     */
    @AfterReturning("@annotation(refreshStrategy)")
    public void doAfterReturning(JoinPoint jp, RefreshStrategy refreshStrategy) {
        HttpServletRequest localRequest = STRATEGY_LOCAL_REQUEST.get();
        STRATEGY_LOCAL_REQUEST.remove();
        // A call with no arguments publishes nothing, even if an id was captured.
        if (ArrayUtils.isEmpty(jp.getArgs())) {
            return;
        }

        // 发布流控策略配置通知
        Optional.ofNullable(localRequest).map(r -> r.getAttribute(KEY)).map(v -> (String) v).ifPresent(strategyId -> {
            Strategy strategy = getStrategy(strategyId);
            // Missing or new strategies are skipped, as is any strategy whose type is not exactly
            // "API_FLOW_LIMIT".
            if (Objects.isNull(strategy) || strategy.isNew() || !"API_FLOW_LIMIT".equals(strategy.getStrategyType())) {
                return;
            }

            // Every api link is kept without filtering: each api gets its own id as sn and the
            // stage recorded on the link. A null link collection gives an empty list, and the
            // message is still sent.
            List<BaseApi> baseApis = (List) Optional.ofNullable(strategy.getApiStrategies()).map(apiStrategies ->
                    apiStrategies.stream().map(apiStrategy ->
                            apiStrategy.getApi().setSn(apiStrategy.getApi().getId()).setStage(apiStrategy.getStage())
                    ).collect(Collectors.toList())
            ).orElseGet(ArrayList::new);
            publish(strategy.setBaseApis(baseApis));
            log.debug("发布流控策略通知 - [{}]策略总共绑定[{}]个API", strategy.getName(), strategy.getBaseApis().size());
        });
    }

    private Strategy getStrategy(String id) {
        // Forces the lazy api-link collection to load inside findById, so it can be read after the
        // service call returns.
        strategyService.setLazyInitializer(strategy -> Hibernate.initialize(strategy.getApiStrategies()));
        return (Strategy) strategyService.findById(id);
    }

    private void publish(BaseStrategy baseStrategy) {
        // All apis are republished page by page before the strategy message is sent.
        apiService.publishAllByPage();
        ApplicationCommon.getApiMessageStreamClient().apiStrategyStreamOutput().send(baseStrategy.toMessage());
    }

}
