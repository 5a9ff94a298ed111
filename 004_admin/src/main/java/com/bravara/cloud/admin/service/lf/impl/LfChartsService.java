package com.bravara.cloud.admin.service.lf.impl;

import com.bravara.cloud.admin.domain.lf.LfChart;
import com.bravara.cloud.data.jpa.BaseService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 图表 Service
 * </p>
 *
 */
@Service
public class LfChartsService extends BaseService<LfChart, String> {
}
