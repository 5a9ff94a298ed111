/*
 * Manages projects. Save and update reject a prefix and context pair that already exists, and
 * saveConfig replaces a project's configuration for one environment. That configuration is stored
 * as ProjectStage rows through ProjectStageService, and StageService resolves the target Stage by
 * its sn.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.Project;
import com.bravara.cloud.devops.domain.ProjectStage;
import com.bravara.cloud.devops.domain.Stage;
import com.bravara.cloud.devops.repository.ProjectRepository;
import com.bravara.cloud.devops.service.IProject;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class ProjectService extends BaseService<Project, String> implements IProject {
    @Resource
    private ProjectRepository projectRepository;
    @Resource
    private ProjectStageService projectStageService;
    @Resource
    private StageService stageService;

    private void checkRepeat(Project model) {
        // Only the pair must be unique: "app" with context "a" and "app" with context "b" can both
        // exist. The message quotes both values.
        checkRepeat(model.getId(), Condition.build().eq("prefix", model.getPrefix()).eq("context", model.getContext()), "配置前缀\"" + model.getPrefix() + "\"上下文\"" + model.getContext() + "\"已存在");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Project save(Project model) {
        checkRepeat(model);
        return projectRepository.save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Project update(String id, Project model) {
        checkRepeat(model);
        return super.update(id, model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveConfig(String id, String sn, String config) {
        Condition condition = Condition.build().eq("project.id", id);
        // A null or empty sn matches the stage whose sn is null, so that stage acts as the default
        // environment slot.
        if (StringUtils.isEmpty(sn)) {
            condition.isNull("stage.sn");
        } else {
            condition.eq("stage.sn", sn);
        }
        // Removes every matching row first, so repeated calls leave at most the one row saved
        // below.
        projectStageService.delete(condition);
        // hasText rejects whitespace-only config, so "  " only clears. The stage lookup repeats
        // the same null-or-equal sn rule as the delete condition above.
        if (StringUtils.hasText(config)) {
            projectStageService.save(new ProjectStage()
                    .setProject(projectRepository.getOne(id))
                    .setStage(stageService.findOne(StringUtils.isEmpty(sn) ? Condition.build().isNull("sn") : Condition.build().eq("sn", sn)))
                    .setConfig(config));
        }
    }
}
