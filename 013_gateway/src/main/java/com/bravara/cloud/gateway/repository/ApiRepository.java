package com.bravara.cloud.gateway.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.gateway.domain.Api;

/**
 * API Repository
 */
public interface ApiRepository extends MyRepository<Api, String> {
}
