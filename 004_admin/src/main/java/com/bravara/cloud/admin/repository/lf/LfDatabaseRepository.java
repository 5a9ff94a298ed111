package com.bravara.cloud.admin.repository.lf;

import com.bravara.cloud.data.jpa.repository.MyRepository;
import com.bravara.cloud.domain.system.LfDatabase;

/**
 * 数据源
 */
public interface LfDatabaseRepository extends MyRepository<LfDatabase, String> {
}
