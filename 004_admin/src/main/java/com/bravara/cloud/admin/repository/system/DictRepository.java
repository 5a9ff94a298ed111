package com.bravara.cloud.admin.repository.system;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.system.Dict;

/**
 * 字典定义
 */
public interface DictRepository extends MyRepository<Dict, String> {
}
