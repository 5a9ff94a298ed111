/*
 * Repository for Item entities with String ids, using only what MyRepository declares.
 */
package com.bravara.cloud.testapp.repository;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.testapp.domain.demo.Item;

public interface ItemRepository extends MyRepository<Item, String> {
}
