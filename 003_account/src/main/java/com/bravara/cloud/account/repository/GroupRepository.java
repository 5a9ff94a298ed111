/*
 * Repository for Group entities with String IDs, adding nothing to MyRepository.
 */
package com.bravara.cloud.account.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.account.Group;

public interface GroupRepository extends MyRepository<Group, String> {

}
