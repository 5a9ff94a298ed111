/*
 * Data access for DeployTemplate entities keyed by String ids, through MyRepository.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.DeployTemplate;

public interface DeployTemplateRepository extends MyRepository<DeployTemplate, String> {
}
