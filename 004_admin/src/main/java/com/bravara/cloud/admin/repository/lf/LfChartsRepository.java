package com.bravara.cloud.admin.repository.lf;

import com.bravara.cloud.admin.domain.lf.LfChart;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 图表
 */
public interface LfChartsRepository extends MyRepository<LfChart, String> {
}
