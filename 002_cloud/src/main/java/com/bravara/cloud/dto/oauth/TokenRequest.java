/*
 * Collects every input a token request may need in one serializable object. This covers endpoint
 * URIs, app credentials, authorization code, refresh token, username and password, and profile
 * fields. The grant type and sign type show which of these fields apply. Fields that are not set
 * stay null, except role, which starts as RoleType.USER.
 */
package com.bravara.cloud.dto.oauth;

import com.bravara.cloud.domain.enums.GrantType;
import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.domain.enums.SignType;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Fluent accessors: code() reads the field and code(c) sets it and returns this, so a request can
 * be built in one chained expression.
 */
@Data
@Accessors(fluent = true)
public class TokenRequest implements Serializable {
    private static final long serialVersionUID = 2567608763938668982L;

    /**
     * 授权来源类型
     */
    private SignType signType;
    /**
     * 获取token地址
     */
    private String accessTokenUri;
    /**
     * 获取用户信息地址
     */
    private String userInfoUri;
    /**
     * token
     */
    private String accessToken;
    /**
     * 授权标识
     */
    private GrantType grantType;
    /**
     * 应用ID
     */
    private String appKey;
    /**
     * 应用密钥
     */
    private String appSecret;
    /**
     * 重定向地址
     */
    private String redirectUri;
    /**
     * 授权码
     */
    private String code;
    /**
     * Refresh token
     */
    private String refreshToken;
    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;
    /**
     * 角色
     */
    private RoleType role = RoleType.USER;
    /**
     * 真实姓名
     */
    private String realName;
    /**
     * 头像
     */
    private String avatar;

}
