package com.bravara.cloud.gateway.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.gateway.domain.Hystrix;

/**
 * Hystrix Repository
 */
public interface HystrixRepository extends MyRepository<Hystrix, String> {
}
