/*
 * Manages monitor solutions through CRUD endpoints backed by the service, and keeps a separate
 * solution cache in step on partial updates. Email and SMS recipients are stored comma-separated
 * but shown one per line: reads turn commas into line breaks, and saves turn lines back into
 * commas. Rule, enable and disable writes change a single property in storage, then patch the
 * cached solution only if one is already cached. @RefreshScheduler marks each write as PUT or
 * REMOVE, so enable and disable count as opposite scheduler actions.
 */
package com.bravara.cloud.admin.web.controller.monitor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.bravara.cloud.admin.aop.annotation.RefreshScheduler;
import com.bravara.cloud.admin.domain.monitor.MonitorSolution;
import com.bravara.cloud.admin.service.monitor.impl.MonitorSolutionService;
import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.annotation.LimitSubmit;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.helpers.MonitorSolutionCacheHelper;
import com.bravara.cloud.kit.StringKit;

import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("系统管理")
@RestController
@RequestMapping("/api/v1/monitor/solution")
public class MonitorSolutionController {
    /**
     * Every persistence call below goes through this service before the cache is touched.
     */
    @Resource
    private MonitorSolutionService monitorRuleService;

    private static void filterSolution(MonitorSolution solution) {
        solution.setEmail(StringUtils.hasText(solution.getEmail()) ? solution.getEmail().replace(",", System.lineSeparator()) : "");
        solution.setSms(StringUtils.hasText(solution.getSms()) ? solution.getSms().replace(",", System.lineSeparator()) : "");
    }

    /**
     * 获取监控方案
     *
     * @param id 主键
     * @return MonitorSolution
     */
    @ApiDoc(name = "获取监控方案详情", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @GetMapping("/{id}")
    public MonitorSolution get(@PathVariable String id) {
        // The loaded entity is converted before it is returned, so clients receive line-separated
        // recipients.
        MonitorSolution solution = monitorRuleService.findById(id);
        filterSolution(solution);
        return solution;
    }

    /**
     * 监控方案分页列表
     *
     * @param page MonitorSolution
     * @return Page<MonitorSolution>
     */
    @ApiDoc(name = "监控方案分页列表", params = {@Param(name = "page")})
    @HasAuthorize("MONITOR_SOLUTION:btnView")
    @GetMapping
    public Page list(Page<MonitorSolution> page) {
        // Filter conditions are built from the current request's parameters and applied together
        // with the paging request.
        page = monitorRuleService.findByPage(Condition.build(WebContext.getRequest()), page);
        // 邮件和短信由逗号分隔转为按行显示
        page.getContent().forEach(MonitorSolutionController::filterSolution);
        return page;
    }

    /**
     * 保存监控方案
     *
     * @param solution MonitorSolution
     * @return ObjectNode
     */
    @ApiDoc(name = "保存监控方案", body = true, params = {
            @Param(name = "solution", required = true)
    })
    @Log(name = "监控方案管理")
    @HasAuthorize(value = {"MONITOR_SOLUTION:btnAdd", "MONITOR_SOLUTION:btnEdit"}, logical = Logical.OR)
    @RefreshScheduler(RefreshScheduler.Type.PUT)
    @LimitSubmit
    @PostMapping
    public ObjectNode saveOrUpdate(@Validated @RequestBody MonitorSolution solution) {
        // 按行输入的邮件和短信转为逗号分隔
        solution.setEmail(String.join(",", StringKit.readerLine(solution.getEmail())));
        solution.setSms(String.join(",", StringKit.readerLine(solution.getSms())));

        // isNew chooses between insert and update; the update is keyed by the id carried in the
        // request body.
        if (solution.isNew())
            monitorRuleService.save(solution);
        else
            monitorRuleService.update(solution.getId(), solution);
        // The message is built after persisting, so on an insert it logs the id that save
        // assigned.
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存监控方案：[Id:%s,Name:%s]", solution.getId(), solution.getName())));
        // The saved entity is sent back so the client learns its id after an insert.
        return WebResult.success().putPOJO("solution", solution);
    }

    /**
     * 保存监控规则
     *
     * @param id        主键
     * @param condition Condition
     * @return ObjectNode
     */
    @ApiDoc(name = "保存监控规则", body = true, params = {
            @Param(name = "id", position = ParamPosition.PATH),
            @Param(name = "condition", description = "规则条件表达式", required = true)
    })
    @Log(name = "监控方案管理")
    @HasAuthorize(value = {"MONITOR_SOLUTION:btnAdd", "MONITOR_SOLUTION:btnEdit"}, logical = Logical.OR)
    @RefreshScheduler(RefreshScheduler.Type.PUT)
    @LimitSubmit
    @PostMapping("/{id}")
    public ObjectNode saveRule(@PathVariable String id,
                               @RequestBody com.bravara.cloud.dto.monitor.Condition condition) {
        // Only the condition property is written; the cache is patched afterwards, and a solution
        // that is not cached stays uncached.
        monitorRuleService.updateByProperty(id, "condition", condition);
        Optional.ofNullable(MonitorSolutionCacheHelper.get(id)).ifPresent(monitor ->
                MonitorSolutionCacheHelper.put(id, monitor.setCondition(condition))
        );
        LogUitls.putArgs(LogMessageObject.Info(String.format("保存模板[Id:%s]预警规则", id)));
        return WebResult.success();
    }

    /**
     * 删除监控方案
     *
     * @param id 主键
     * @return ObjectNode
     */
    @ApiDoc(name = "删除监控方案", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @Log(name = "监控方案管理")
    @HasAuthorize("MONITOR_SOLUTION:btnRemove")
    @RefreshScheduler(RefreshScheduler.Type.REMOVE)
    @DeleteMapping("/{id}")
    public ObjectNode delete(@PathVariable String id) {
        // Deletes by id without touching the cache here; the REMOVE annotation marks the scheduler
        // action.
        monitorRuleService.delete(id);
        LogUitls.putArgs(LogMessageObject.Info(String.format("删除监控方案：[Id:%s]", id)));
        return WebResult.success();
    }

    /**
     * 启用监控方案
     *
     * @param id 主键
     * @return ObjectNode
     */
    @ApiDoc(name = "启用监控方案", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @Log(name = "监控方案管理")
    @HasAuthorize("MONITOR_SOLUTION:btnEnable")
    @RefreshScheduler(RefreshScheduler.Type.PUT)
    @PostMapping("/{id}/enable")
    public ObjectNode enable(@PathVariable String id) {
        // Stores the flag first, then updates the cached copy if one exists, so storage and cache
        // agree; the annotation marks this as a PUT, like saving.
        monitorRuleService.updateByProperty(id, "enabled", true);
        Optional.ofNullable(MonitorSolutionCacheHelper.get(id)).ifPresent(monitor -> MonitorSolutionCacheHelper.put(id, monitor.setEnabled(true)));
        LogUitls.putArgs(LogMessageObject.Info(String.format("启用监控方案：[Id:%s]", id)));
        return WebResult.success();
    }

    /**
     * 禁用监控方案
     *
     * @param id 主键
     * @return ObjectNode
     */
    @ApiDoc(name = "禁用监控方案", params = {@Param(name = "id", position = ParamPosition.PATH)})
    @Log(name = "监控方案管理")
    @HasAuthorize("MONITOR_SOLUTION:btnEnable")
    @RefreshScheduler(RefreshScheduler.Type.REMOVE)
    @PostMapping("/{id}/disable")
    public ObjectNode disable(@PathVariable String id) {
        // Mirror of enable with false, but marked REMOVE for the scheduler, the same type that
        // delete uses.
        monitorRuleService.updateByProperty(id, "enabled", false);
        Optional.ofNullable(MonitorSolutionCacheHelper.get(id)).ifPresent(monitor -> MonitorSolutionCacheHelper.put(id, monitor.setEnabled(false)));
        LogUitls.putArgs(LogMessageObject.Info(String.format("禁用监控方案：[Id:%s]", id)));
        return WebResult.success();
    }
}
