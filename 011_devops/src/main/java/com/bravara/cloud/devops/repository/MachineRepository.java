/*
 * Data access for Machine entities keyed by String ids, through MyRepository.
 */
package com.bravara.cloud.devops.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.devops.domain.Machine;

public interface MachineRepository extends MyRepository<Machine, String> {
}
