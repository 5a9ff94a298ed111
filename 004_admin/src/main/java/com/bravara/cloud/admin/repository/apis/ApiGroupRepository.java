package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * API分组
 */
public interface ApiGroupRepository extends MyRepository<ApiGroup, String> {
}
