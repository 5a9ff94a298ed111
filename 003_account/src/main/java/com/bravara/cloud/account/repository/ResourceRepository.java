/*
 * Repository for Resource entities with String IDs, declaring no methods beyond MyRepository.
 */
package com.bravara.cloud.account.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.account.Resource;

public interface ResourceRepository extends MyRepository<Resource, String> {

}
