/*
 * Spring Data Elasticsearch repository for ImSpan documents, keyed by String ids.
 */
package com.bravara.cloud.monitor.repository;

import com.bravara.cloud.monitor.domain.ImSpan;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface ImSpanRepository extends ElasticsearchRepository<ImSpan, String> {
}
