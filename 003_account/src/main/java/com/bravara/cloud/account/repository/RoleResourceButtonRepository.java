/*
 * Repository for RoleResourceButton entities keyed by String IDs, with no methods beyond
 * MyRepository.
 */
package com.bravara.cloud.account.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.account.RoleResourceButton;

public interface RoleResourceButtonRepository extends MyRepository<RoleResourceButton, String> {

}
