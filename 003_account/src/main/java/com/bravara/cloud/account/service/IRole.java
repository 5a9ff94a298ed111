package com.bravara.cloud.account.service;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.account.Role;

import java.util.List;
import java.util.Map;

/**
 * Service contract for Role entities; adds one call that reassigns a role's resources, buttons and
 * columns together.
 */
public interface IRole extends IBase<Role, String> {

    /**
     * 更新分配角色、资源信息
     *
     * @param roleId         角色ID
     * @param resourceIds    资源ID列表
     * @param buttonIds      按钮ID列表
     * @param columnIds      列表列ID列表
     */
    void updateRoleRes(String roleId, List<String> resourceIds, Map<String, List<String>> buttonIds, Map<String, List<String>> columnIds);

}
