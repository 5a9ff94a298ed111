/*
 * Keeps machine names unique on save and blocks deleting a machine that any deploy template still
 * points to. Both writes run in transactions that roll back on any exception.
 */
package com.bravara.cloud.devops.service.impl;

import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.devops.domain.Machine;
import com.bravara.cloud.devops.repository.MachineRepository;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class MachineService extends BaseService<Machine, String> {
    @Resource
    private MachineRepository repository;
    @Resource
    private DeployTemplateService deployTemplateService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Machine save(Machine model) {
        // Passes the model's id, a name-equality condition and a message quoting the name to the
        // inherited checkRepeat.
        checkRepeat(model.getId(), Condition.build().eq("name", model.getName()), "主机\"" + model.getName() + "\"已存在");
        return repository.save(model);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // Counts deploy templates whose machine.id equals this id. Any nonzero count makes
        // Assert.state throw before deleteById runs.
        Assert.state(deployTemplateService.count(Condition.build().eq("machine.id", id)) == 0, "已关联部署模板，禁止删除");
        repository.deleteById(id);
    }
}
