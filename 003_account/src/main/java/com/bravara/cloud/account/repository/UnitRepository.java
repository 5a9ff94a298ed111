/*
 * Repository for Unit entities with String IDs; UnitService saves, loads and deletes units through
 * it.
 */
package com.bravara.cloud.account.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.account.Unit;

public interface UnitRepository extends MyRepository<Unit, String> {

}
