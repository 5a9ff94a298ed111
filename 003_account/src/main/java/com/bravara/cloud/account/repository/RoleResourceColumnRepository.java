/*
 * Repository for RoleResourceColumn entities keyed by String IDs, with no methods beyond
 * MyRepository.
 */
package com.bravara.cloud.account.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.account.RoleResourceColumn;

public interface RoleResourceColumnRepository extends MyRepository<RoleResourceColumn, String> {

}
