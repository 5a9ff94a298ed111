/*
 * Data access for Project entities keyed by String ids, through MyRepository.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.Project;

public interface ProjectRepository extends MyRepository<Project, String> {
}
