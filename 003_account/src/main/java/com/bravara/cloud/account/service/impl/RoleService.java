/*
 * Role service on BaseService whose updateRoleRes, its only added method, always throws
 * UnsupportedOperationException, so role-resource grants cannot be changed through it.
 */
package com.bravara.cloud.account.service.impl;

import com.bravara.cloud.account.service.IRole;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.domain.account.Role;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class RoleService extends BaseService<Role, String> implements IRole {

    /**
     * 无调用方(仓库中没有角色管理控制器)
     */
    @Override
    public void updateRoleRes(String roleId, List<String> resourceIds, Map<String, List<String>> buttonIds, Map<String, List<String>> columnIds) {
        throw new UnsupportedOperationException("updateRoleRes");
    }
}
