package com.bravara.cloud.gateway.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.gateway.domain.Strategy;

/**
 * Strategy Repository
 */
public interface StrategyRepository extends MyRepository<Strategy, String> {
}
