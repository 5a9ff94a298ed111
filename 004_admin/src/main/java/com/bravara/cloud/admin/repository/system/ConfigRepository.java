package com.bravara.cloud.admin.repository.system;

import com.bravara.cloud.admin.domain.system.Config;
import com.bravara.cloud.data.jpa.repository.MyRepository;

/**
 * 配置参数
 */
public interface ConfigRepository extends MyRepository<Config, String> {
}
