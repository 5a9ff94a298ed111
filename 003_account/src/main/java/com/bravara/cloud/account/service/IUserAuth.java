package com.bravara.cloud.account.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.account.UserAuth;
import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.dto.oauth.TokenRequest;

/**
 * Service contract for UserAuth entities: registers a user with zero or more role types, and binds
 * a social login to an existing user.
 */
public interface IUserAuth extends IBase<UserAuth, String> {

    /**
     * 注册用户
     *
     * @param identifier 账号
     * @param credential 验证
     * @param signType   登录方式
     * @param roleTypes  角色
     * @return 用户对象
     */
    User register(String identifier, String credential, SignType signType, RoleType... roleTypes);

    /**
     * 微社交账号绑定现有账号
     *
     * @param userId   现有账号ID
     * @param tokenRequest 登录授权信息
     * @return 封装用户数据
     */
    JsonNode bind(String userId, TokenRequest tokenRequest);

}
