package com.bravara.cloud.admin.repository.lf;

import com.bravara.cloud.admin.domain.lf.LfDatasource;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 数据源
 */
public interface LfDatasourceRepository extends MyRepository<LfDatasource, String> {
}
