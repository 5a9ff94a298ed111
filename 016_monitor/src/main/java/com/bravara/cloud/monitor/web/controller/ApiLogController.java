/*
 * REST endpoints over API logs stored in MongoDB. One returns a home-page feed of the newest alarm
 * logs, and the other returns a filtered, paged list within a creation date range. Both build a
 * Condition and a Page and delegate to ApiLogService.findByPage.
 */
package com.bravara.cloud.monitor.web.controller;

import com.bravara.cloud.core.annotation.HasAuthorize;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.mongodb.bean.Condition;
import com.bravara.cloud.domain.enums.LogType;
import com.bravara.cloud.domain.enums.ParamType;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.monitor.domain.ApiLog;
import com.bravara.cloud.monitor.service.ApiLogService;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 日志管理
 */
@AutoApi("监控服务")
@RestController
@RequestMapping("/api/v1/log/api")
public class ApiLogController {
    @Resource
    private ApiLogService apiLogService;

    @ApiDoc(name = "首页预警日志查询", params = @Param(name = "count", defaultValue = "10", type = ParamType.Int))
    @GetMapping("home")
    public List<ApiLog> home(@RequestParam(required = false, defaultValue = "10") Integer count) {
        // Only size and ordering are set here, so the page number is the Page default. Sorting by
        // createdDate descending makes the content the latest count ALARM entries; for example,
        // with count omitted the ten most recent are returned.
        Page<ApiLog> page = new Page<>();
        page.setPageSize(count);
        page.setOrderField("createdDate");
        page.setOrderDirection("DESC");
        // Only the content list is returned, so totals and paging data are dropped from the
        // response.
        return apiLogService.findByPage(Condition.build()
                .eq("type", LogType.ALARM), page).getContent();
    }

    @ApiDoc(name = "预警日志分页列表", body = true, params = {
            @Param(name = "page"),
            @Param(name = "startDate", description = "开始日期", required = true),
            @Param(name = "endDate", description = "结束日期", required = true),
            @Param(name = "type", description = "日志类型（ALARM/MONITOR）")
    })
    @HasAuthorize("API_LOG:btnView")
    @GetMapping
    public Page list(Page<ApiLog> page, @RequestParam String startDate, @RequestParam String endDate, LogType type) {
        // Both dates are required and parsed with DateKit's default parse. The type filter is
        // added only when a type is given, so with type omitted every log type in the range is
        // returned.
        Condition condition = Condition.build().between("createdDate", DateKit.parse(startDate), DateKit.parse(endDate));
        if (Objects.nonNull(type)) condition.eq("type", type);
        return apiLogService.findByPage(condition, page);
    }
}
