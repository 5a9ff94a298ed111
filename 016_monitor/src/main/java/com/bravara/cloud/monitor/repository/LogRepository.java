package com.bravara.cloud.monitor.repository;

import com.bravara.cloud.monitor.domain.Log;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

/**
 * Log Repository
 */
public interface LogRepository extends ElasticsearchRepository<Log, String> {
}
