/*
 * Manages Group entities on top of BaseService and requires group names to be unique on both
 * create and update. Both paths first run the private checkRepeat, which passes the group's ID and
 * a name-equality condition to the inherited check. After that, save writes through
 * GroupRepository directly, while update defers to the inherited update.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.account.repository.GroupRepository;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.Group;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupService extends BaseService<Group, String> {
    @Resource
    private GroupRepository repository;

    /**
     * 验证用户组是否重复
     *
     * @param group 用户组对象
     */
    private void checkRepeat(Group group) {
        super.checkRepeat(group.getId(), Condition.build().eq("name", group.getName()), "分组名称\"" + group.getName() + "\"已存在");
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Group save(Group group) {
        checkRepeat(group);
        return repository.save(group);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Group update(String id, Group group) {
        // The name check uses the ID carried inside the group object, not the id argument.
        this.checkRepeat(group);
        return super.update(id, group);
    }
}
