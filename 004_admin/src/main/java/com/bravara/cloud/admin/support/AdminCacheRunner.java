/*
 * Fills the system-config, datasource, strategy and monitor-solution caches from the database once
 * the Spring context has started, then announces the stored quartz jobs and publishes API routes.
 * run calls the steps in a fixed order. initJob reads the monitor-solution cache instead of the
 * database, so it must follow initMonitorSolution. No step catches exceptions, so a failure in one
 * step skips every later step.
 */
package com.bravara.cloud.admin.support;

import com.bravara.cloud.admin.aop.annotation.RefreshScheduler;
import com.bravara.cloud.admin.domain.apis.Strategy;
import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.admin.service.apis.impl.StrategyService;
import com.bravara.cloud.admin.service.lf.ILfDatasource;
import com.bravara.cloud.admin.service.monitor.impl.MonitorSolutionService;
import com.bravara.cloud.admin.service.system.impl.ConfigService;
import com.bravara.cloud.cache.provider.RedisHashCache;
import com.bravara.cloud.core.ApplicationComponents;
import com.bravara.cloud.core.event.CloudBusEvent;
import com.bravara.cloud.core.event.EventType;
import com.bravara.cloud.data.bean.OrderSort;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.monitor.BaseMonitorSolution;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;
import com.bravara.cloud.helpers.StrategyCacheHelper;
import com.bravara.cloud.helpers.SystemConfigHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 启动加载服务的所有数据库数据到缓存中
 **/
@Component
public class AdminCacheRunner implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(AdminCacheRunner.class);
    @Resource
    private ConfigService configService;
    @Resource
    private ILfDatasource datasourceService;
    @Resource
    private RedisHashCache<LfDatasource> datasourceCache;
    @Resource
    private StrategyService strategyService;
    @Resource
    private MonitorSolutionService solutionService;
    @Resource
    private IApi apiService;

    @Override
    public void run(String... args) {
        // Config loads first so that later code reading SystemConfigHelper sees values. initJob
        // must stay after initMonitorSolution because it reads only what that step cached.
        initConfig();
        initDatasource();
        initStrategies();
        initMonitorSolution();
        initJob();
        initApiRoutes();
    }

    /**
     * 加载参数配置
     */
    private void initConfig() {
        log.info("加载系统参数缓存...");
        // Only rows with enabled true are loaded. Nothing is cleared first, and two rows with the
        // same k leave whichever value was put last.
        configService.findAll(Condition.build().isTrue("enabled"))
                .forEach(config -> SystemConfigHelper.put(config.getK(), config.getV()));
    }

    /**
     * 加载数据源
     */
    private void initDatasource() {
        log.info("加载数据源缓存...");
        // Loads every datasource with no enabled filter. Existing entries with the same id are
        // overwritten, and other entries are left in place.
        datasourceService.findAll().forEach(datasource -> {
            datasourceCache.put("bravara:data:datasource", datasource.getId(), datasource);
        });
    }

    /**
     * 加载策略
     */
    private void initStrategies() {
        // Clears the helper before reloading, so it holds only strategies returned by the findAll
        // below.
        StrategyCacheHelper.clearStrategies();
        log.info("加载策略缓存...");
        // Registered before findAll so each strategy's apiStrategies collection is loaded by
        // Hibernate before the loop below iterates it.
        strategyService.setLazyInitializer(item -> {
            Hibernate.initialize(((Strategy) item).getApiStrategies());
        });
        strategyService.findAll().forEach(strategy -> {
            StrategyCacheHelper.put(strategy.getId(), strategy);
            // Each API-strategy binding of the strategy is passed to the service, which caches it.
            strategy.getApiStrategies().forEach(apiStrategy -> strategyService.addApiStrategyCache(apiStrategy));
        });
    }

    /**
     * 加载监控配置
     */
    private void initMonitorSolution() {
        log.info("加载监控缓存...");
        // Loads only enabled solutions, in createdDate order. The helper is keyed by solution id.
        solutionService.findAll(Condition.build().isTrue("enabled"),
                new OrderSort().setOrderField("createdDate")).forEach(rule -> {
            MonitorSolutionCacheHelper.put(rule.getId(), rule);
        });
    }

    /**
     * 加载定时任务
     */
    private void initJob() {
        log.info("加载定时任务...");
        // A solution is sent only when it is non-null, its category is "quartz", and both isQuartz
        // and isEnabled are true.
        MonitorSolutionCacheHelper.get().values().stream()
                // the cache holds null under the id of a solution looked up after its deletion
                .filter(Objects::nonNull)
                .filter(solution -> "quartz".equals(solution.getCategory()))
                .filter(BaseMonitorSolution::isQuartz)
                .filter(BaseMonitorSolution::isEnabled)
                .forEach(solution -> {
                    // One message per solution, carrying the CREATED refresh type and the solution
                    // itself.
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", RefreshScheduler.Type.CREATED);
                    params.put("solution", solution);
                    // The job is announced as a SCHEDULER_REFRESH event on the cloud bus output
                    // channel and is not scheduled directly here.
                    ApplicationComponents.getCloudBusClient().springCloudBusOutput()
                            .send(new CloudBusEvent(this, EventType.SCHEDULER_REFRESH, params).toMessage());
                });
    }

    /**
     * 加载API路由
     */
    private void initApiRoutes() {
        log.info("加载API路由...");
        // Route publishing is delegated whole to the API service.
        apiService.publishAllByPage();
    }
}
