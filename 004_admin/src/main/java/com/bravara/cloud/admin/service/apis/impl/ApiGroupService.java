/*
 * Maintains API groups on top of BaseService. save and update first check that no other group uses
 * the same name. A new group receives one GroupStage per Stage value, and delete refuses while any
 * API still references the group. Each write runs in a transaction rolled back on any exception.
 */
package com.bravara.cloud.admin.service.apis.impl;

import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.admin.domain.apis.GroupStage;
import com.bravara.cloud.admin.repository.apis.ApiGroupRepository;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.Stage;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * API分组
 */
@Service
public class ApiGroupService extends BaseService<ApiGroup, String> {
    @Resource
    private ApiGroupRepository repository;
    @Resource
    private IApi apiService;

    /**
     * 检查是否存在重复分组名称
     */
    private void checkRepeat(ApiGroup group) {
        // Only the name is compared. The group's id goes to the inherited repeat check together
        // with the condition.
        checkRepeat(group.getId(), Condition.build().eq("name", group.getName()), "分组\"" + group.getName() + "\"已存在");
    }

    /**
     * 保存
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiGroup save(ApiGroup group) {
        checkRepeat(group);
        if (group.isNew()) {
            // Stage rows are added only when isNew is true, one per Stage constant in declaration
            // order. An existing group passed to save keeps its current list.
            group.setGroupStages(Arrays.stream(Stage.values()).map(stage -> new GroupStage().setStage(stage))
                    .collect(Collectors.toList()));
        }

        return repository.save(group);
    }

    /**
     * 修改
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiGroup update(String id, ApiGroup group) {
        checkRepeat(group);
        return super.update(id, group);
    }

    /**
     * 删除
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // A non-zero count of APIs whose group.id matches fails Assert.state with
        // IllegalStateException, so deleteById is never reached.
        Assert.state(apiService.count(Condition.build().eq("group.id", id)) == 0, "请先删除分组下的API");

        repository.deleteById(id);
    }
}
