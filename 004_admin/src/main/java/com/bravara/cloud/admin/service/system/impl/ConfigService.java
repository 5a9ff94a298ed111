/*
 * Writes system configuration key/value pairs. Each map entry either updates the Config row whose
 * "k" matches or creates a new enabled one, all inside one transaction.
 */
package com.bravara.cloud.admin.service.system.impl;

import com.bravara.cloud.admin.domain.system.Config;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfigService extends BaseService<Config, String> {
    /**
     * 更新系统配置
     *
     * @param configs 配置项
     */
    @Transactional(rollbackFor = Exception.class)
    public void update(Map<String, String> configs) {
        configs.keySet().forEach(key -> {
            // Existing rows keep their enabled flag and only new rows are set enabled. An empty
            // map saves nothing.
            Config config = Optional.ofNullable(findOne(Condition.build().eq("k", key)))
                    .map(conf -> save(conf.setV(configs.get(key))))
                    .orElseGet(() -> save(new Config()
                            .setK(key).setV(configs.get(key)).setEnabled(true)));
        });
    }
}
