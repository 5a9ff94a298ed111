package com.bravara.cloud.admin.repository.apis;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * API定义
 */
public interface ApiRepository extends MyRepository<Api, String> {
}
