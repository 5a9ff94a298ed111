package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.ApiStage;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * API环境
 */
public interface ApiStageRepository extends MyRepository<ApiStage, String> {
}
