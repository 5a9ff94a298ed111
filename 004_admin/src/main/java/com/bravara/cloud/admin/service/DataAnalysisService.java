/*
 * Reads published-API counts through DataSourceController.data, using a query key taken from
 * system configuration and reading one column of the first returned row.
 */
package com.bravara.cloud.admin.service;

import com.bravara.cloud.admin.web.controller.lf.DataSourceController;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.helpers.SystemConfigHelper;

import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DataAnalysisService {
    @Resource
    private DataSourceController dataSourceController;

    public long countApiPublished(Stage stage) {
        String apiTotalDs = SystemConfigHelper.get("system.index.total.api.publish");
        // The column name is the lowercased stage name plus "_count". A null or empty result gives
        // 0, while a missing column makes toString throw.
        return Optional.ofNullable(dataSourceController.data(apiTotalDs, null))
                .filter(result -> result.size() > 0)
                .map(result -> result.get(0))
                .map(result -> Long.valueOf(result.get(stage.name().toLowerCase() + "_count").toString()))
                .orElse(0L);
    }
}
