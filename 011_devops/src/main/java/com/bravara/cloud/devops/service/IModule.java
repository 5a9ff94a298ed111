package com.bravara.cloud.devops.service;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.devops.domain.Module;

/**
 * StageService goes through this interface to count modules that use a stage.
 */
public interface IModule extends IBase<Module, String> {
    /**
     * 保存配置
     *
     * @param id     模块标识
     * @param sn     环境标识
     * @param config 配置
     */
    void saveConfig(String id, String sn, String config);
}
