/*
 * Spring Data MongoDB repository for ApiLog documents keyed by String ids.
 */
package com.bravara.cloud.monitor.repository;

import com.bravara.cloud.monitor.domain.ApiLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ApiLogRepository extends MongoRepository<ApiLog, String> {
}
