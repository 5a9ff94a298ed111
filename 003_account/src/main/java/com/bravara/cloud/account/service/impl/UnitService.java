/*
 * Maintains a tree of units, where each unit links to its parent by parentId and carries a
 * hierarchical code and a hasChildren flag. save rejects duplicate names and gives new units a
 * code. When a unit changes parent, save regenerates its code, renumbers its descendants through
 * the recursive updateChildCodes, and refreshes the hasChildren flags of the old parent, the unit
 * and the new parent. delete refuses units that have children, linked roles or the system flag
 * before removing them.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.account.repository.UnitRepository;
import com.bravara.cloud.account.service.IRole;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.Unit;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class UnitService extends BaseService<Unit, String> {
    @Resource
    private UnitRepository repository;
    /**
     * Used only by delete, to count roles whose unit.id matches the unit being removed.
     */
    @Resource
    private IRole roleService;

    /**
     * 验证组织是否重复
     *
     * @param unit 组织对象
     */
    private void checkRepeat(Unit unit) {
        super.checkRepeat(unit.getId(), Condition.build().eq("name", unit.getName()), "组织名称\"" + unit.getName() + "\"已存在");
    }

    /**
     * Depth-first renumbering: each child of parentId, in the order findAll returns them, gets
     * parentCode plus its 1-based index padded to three digits. Its own children are then
     * renumbered from that new code. An index of 1000 or more yields four digits.
     */
    private void updateChildCodes(String parentId, String parentCode) {
        List<Unit> units = super.findAll(Condition.build().eq("parentId", parentId), null);
        for (int i = 0; i < units.size(); i++) {
            String code = parentCode + String.format("%03d", i + 1);
            super.updateByProperty(units.get(i).getId(), "code", code);
            updateChildCodes(units.get(i).getId(), code);
        }
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    public Unit save(Unit unit) {
        checkRepeat(unit);

        if (unit.isNew()) {
            // A new unit's code comes from the inherited createCode, which is given only the
            // parent ID.
            unit.setCode(createCode(unit.getParentId()));
            repository.save(unit);
        } else {
            // The stored copy is read before saving so the previous parentId is still known; that
            // parentId must be non-null for the equals call.
            Unit storedUnit = super.findById(unit.getId());
            String oldPid = storedUnit.getParentId();
            if (!oldPid.equals(unit.getParentId())) {
                unit.setCode(createCode(unit.getParentId()));
            }

            repository.save(unit);

            // 若层级改变，修改code
            if (!oldPid.equals(unit.getParentId())) {
                // 更新原所属组织hasChildren
                boolean hasChildren = this.count(Condition.build().eq("parentId", oldPid)) > 0;
                // This count runs after the save, so the moved unit no longer counts toward its
                // old parent.
                super.updateByProperty(oldPid, "hasChildren", hasChildren);

                // 修改层级为下属组织code
                List<Unit> units = super.findAll(Condition.build().eq("parentId", unit.getId()), null);
                for (int i = 0; i < units.size(); i++) {
                    // Each child is recoded as parent code plus a 1-based three-digit index, and
                    // deeper descendants follow the same rule; for example, with parent code
                    // "001002", the third child gets "001002003".
                    super.updateByProperty(units.get(i).getId(), "code", unit.getCode() + String.format("%03d", i + 1));
                    updateChildCodes(units.get(i).getId(), unit.getCode() + String.format("%03d", i + 1));
                }
            }

            // 更新hasChildren
            boolean hasChildren = this.count(Condition.build().eq("parentId", unit.getId())) > 0;
            // This is recomputed on every edit, even without a move, from the children currently
            // stored.
            super.updateByProperty(unit.getId(), "hasChildren", hasChildren);
        }

        // 有上级时标记上级存在子集
        if (!"-1".equals(unit.getParentId())) {
            super.updateByProperty(unit.getParentId(), "hasChildren", true);
        }

        return unit;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Unit update(String id, Unit unit) {
        this.checkRepeat(unit);
        return super.update(id, unit);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(String id) {
        // 验证失败: 存在下级组织，请先删除下级组织
        Assert.state(count(Condition.build().eq("parentId", id)) == 0, "请先删除下级组织");

        // 验证失败: 存在与组织相关联的角色，请先删除关联角色
        Assert.state(roleService.count(Condition.build().eq("unit.id", id)) == 0, "请先删除关联角色");

        Unit unit = repository.getOne(id);

        // 验证失败: 系统内置组织, 控制为不可删除状态
        Assert.state(!unit.isSystem(), "系统内置组织禁止删除");

        // 连同子集一起删除
        super.findAll(Condition.build().slike("code", unit.getCode()))
                .forEach(res -> repository.deleteById(res.getId()));

        // 验证是否还有其他下级组织
        if (count(Condition.build().eq("parentId", unit.getParentId())) == 0) {
            // The count runs after the deletions, so it reflects only the siblings that remain.
            super.updateByProperty(unit.getParentId(), "hasChildren", false);
        }
    }
}
