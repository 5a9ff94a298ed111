/*
 * Manages modules. Save and update reject a context that repeats within one project, and
 * saveConfig replaces one module's configuration for one environment. That configuration lives in
 * ModuleStage rows, and the matching Stage is looked up by sn.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.Module;
import com.bravara.cloud.devops.domain.ModuleStage;
import com.bravara.cloud.devops.domain.Stage;
import com.bravara.cloud.devops.repository.ModuleRepository;
import com.bravara.cloud.devops.service.IModule;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class ModuleService extends BaseService<Module, String> implements IModule {
    @Resource
    private ModuleRepository moduleRepository;
    @Resource
    private ModuleStageService moduleStageService;
    @Resource
    private StageService stageService;

    private void checkRepeat(Module model) {
        // Uniqueness is scoped per project, so the same context may appear under different
        // projects. getProject() must be non-null or this throws NullPointerException.
        checkRepeat(model.getId(), Condition.build().eq("project.id", model.getProject().getId()).eq("context", model.getContext()), "模块\"" + model.getContext() + "\"已存在");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Module save(Module model) {
        checkRepeat(model);
        return moduleRepository.save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Module update(String id, Module model) {
        checkRepeat(model);
        return super.update(id, model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveConfig(String id, String sn, String config) {
        Condition condition = Condition.build().eq("module.id", id);
        // A null or empty sn targets rows whose stage has a null sn, not rows for every stage.
        if (StringUtils.isEmpty(sn)) {
            condition.isNull("stage.sn");
        } else {
            condition.eq("stage.sn", sn);
        }
        // Deleting before saving makes the call replace the existing entry for this module and
        // stage.
        moduleStageService.delete(condition);
        // Blank config (null, empty or whitespace) stops after the delete, which clears the entry.
        // For example, sn "dev" with "a: 1" deletes, then saves one row for the stage with sn
        // "dev".
        if (StringUtils.hasText(config)) {
            moduleStageService.save(new ModuleStage()
                    .setModule(moduleRepository.getOne(id))
                    .setStage(stageService.findOne(StringUtils.isEmpty(sn) ? Condition.build().isNull("sn") : Condition.build().eq("sn", sn)))
                    .setConfig(config));
        }
    }
}
