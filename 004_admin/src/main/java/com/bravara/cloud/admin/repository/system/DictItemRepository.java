package com.bravara.cloud.admin.repository.system;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.system.DictItem;

/**
 * 字典项
 */
public interface DictItemRepository extends MyRepository<DictItem, String> {
}
