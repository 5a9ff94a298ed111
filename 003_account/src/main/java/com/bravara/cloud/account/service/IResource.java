package com.bravara.cloud.account.service;

import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.account.Resource;
import com.bravara.cloud.domain.account.Role;

import java.util.List;
import java.util.Set;

/**
 * Service contract for Resource entities keyed by String ID, adding tree loading and sorting.
 */
public interface IResource extends IBase<Resource, String> {

    /**
     * 加载并构建资源树数据
     *
     * @param roles 登录用户角色信息
     * @return 资源列表
     */
    List<Resource> loadResources(Set<Role> roles);

    /**
     * 执行排序
     *
     * @param sort 排序信息
     */
    void executeSort(String sort);
}
