/*
 * Data access for Stage entities keyed by String ids, through MyRepository.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.Stage;

public interface StageRepository extends MyRepository<Stage, String> {
}
