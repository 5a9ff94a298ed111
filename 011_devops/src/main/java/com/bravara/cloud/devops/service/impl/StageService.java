/*
 * Manages environment stages. Save keeps each sn unique, and delete refuses a stage still
 * referenced by any module or project configuration row. Both run in transactions that roll back
 * on any exception, checked ones included.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.Stage;
import com.bravara.cloud.devops.repository.StageRepository;
import com.bravara.cloud.devops.service.IModule;
import com.bravara.cloud.devops.service.IProject;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class StageService extends BaseService<Stage, String> {
    @Resource
    private StageRepository stageRepository;
    @Resource
    private IModule moduleService;
    @Resource
    private IProject projectService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Stage save(Stage model) {
        // Checks uniqueness on sn alone. The message quotes the duplicate environment identifier.
        checkRepeat(model.getId(), Condition.build().eq("sn", model.getSn()), "环境标识\"" + model.getSn() + "\"已存在");
        return stageRepository.save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Modules are checked before projects. The first nonzero count throws
        // IllegalStateException, and the stage is kept.
        Assert.state(moduleService.count(Condition.build().eq("moduleStages.stage.id", id)) == 0, "已关联模块，禁止删除");
        Assert.state(projectService.count(Condition.build().eq("projectStages.stage.id", id)) == 0, "已关联项目，禁止删除");
        stageRepository.deleteById(id);
    }
}
