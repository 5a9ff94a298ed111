package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.ApiStrategy;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * API定义绑定请求限流
 */
public interface ApiStrategyRepository extends MyRepository<ApiStrategy, String> {
}
