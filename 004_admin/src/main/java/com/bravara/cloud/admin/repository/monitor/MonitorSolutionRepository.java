package com.bravara.cloud.admin.repository.monitor;

import com.bravara.cloud.admin.domain.monitor.MonitorSolution;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 监控解决方案
 */
public interface MonitorSolutionRepository extends MyRepository<MonitorSolution, String> {
}
