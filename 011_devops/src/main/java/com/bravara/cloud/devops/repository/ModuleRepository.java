/*
 * Data access for Module entities keyed by String ids, through MyRepository.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.Module;

public interface ModuleRepository extends MyRepository<Module, String> {
}
