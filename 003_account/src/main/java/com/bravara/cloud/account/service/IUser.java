package com.bravara.cloud.account.service;

import com.bravara.cloud.data.bean.Page;
import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.enums.SignType;

import java.util.List;
import java.util.Set;

/**
 * Service contract for User entities keyed by String ID, adding system-user lookup, per-user
 * permission loading, sign-type filtering and paged queries that exclude given IDs.
 */
public interface IUser extends IBase<User, String> {

    /**
     * 查找系统导入用户
     *
     * @param username 用户昵称
     * @return 用户对象
     */
    User findSystemUser(String username);

    /**
     * 加载用户资源按钮权限
     * 资源 -> 按钮、列表列
     *
     * @param userId 用户ID
     * @return 资源列表
     */
    User loadResources(String userId);

    /**
     * 按登录方式过滤用户
     *
     * @param signType 登录方式
     * @return 用户列表
     */
    List<User> findBySignType(SignType signType);

    /**
     * 分页查询用户
     * filter: 排除部分用户
     *
     * @param page   分页
     * @param users  排除用户ID
     * @param filter 过滤
     * @return 用户列表
     */
    Page<User> findPageByUsers(Page<User> page, Set<String> users, String filter);
}
