package com.bravara.cloud.devops.service;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.devops.domain.Project;

/**
 * StageService and DeployTemplateService go through this interface to count referencing projects.
 */
public interface IProject extends IBase<Project, String> {
    /**
     * 保存配置
     *
     * @param id     项目标识
     * @param sn     环境标识
     * @param config 配置
     */
    void saveConfig(String id, String sn, String config);
}
