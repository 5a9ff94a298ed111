/*
 * Keeps deploy template names unique on save and update, and refuses to delete a template while
 * any project or module still refers to it. Every write runs in a transaction that rolls back on
 * any exception, checked ones included.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.DeployTemplate;
import com.bravara.cloud.devops.repository.DeployTemplateRepository;
import com.bravara.cloud.devops.service.IModule;
import com.bravara.cloud.devops.service.IProject;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class DeployTemplateService extends BaseService<DeployTemplate, String> {
    @Resource
    private DeployTemplateRepository repository;
    @Resource
    private IProject projectService;
    @Resource
    private IModule moduleService;

    private void checkRepeat(DeployTemplate model) {
        // Passes the model's own id with a name-equality condition to the inherited checkRepeat;
        // on a clash the message quotes the template name.
        checkRepeat(model.getId(), Condition.build().eq("name", model.getName()), "模板\"" + model.getName() + "\"已存在");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public DeployTemplate save(DeployTemplate model) {
        checkRepeat(model);
        return repository.save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public DeployTemplate update(String id, DeployTemplate model) {
        checkRepeat(model);
        return super.update(id, model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Both counts must be zero. Assert.state throws IllegalStateException otherwise, so a
        // template used by one project stops here and the module count never runs.
        Assert.state(projectService.count(Condition.build().eq("projectTemplates.template.id", id)) == 0, "已关联项目，禁止删除");
        Assert.state(moduleService.count(Condition.build().eq("moduleTemplates.template.id", id)) == 0, "已关联项目模板，禁止删除");
        repository.deleteById(id);
    }
}
