/*
 * Data access for ModuleStage rows, which hold per-environment module configuration, keyed by
 * String.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.ModuleStage;

public interface ModuleStageRepository extends MyRepository<ModuleStage, String> {
}
