/*
 * Data access for ProjectStage rows, which hold per-environment project configuration, keyed by
 * String.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.ProjectStage;

public interface ProjectStageRepository extends MyRepository<ProjectStage, String> {
}
