package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.Strategy;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 请求限流策略(阈值和频率)
 */
public interface StrategyRepository extends MyRepository<Strategy, String> {
}
