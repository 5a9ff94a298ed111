/*
 * Registers users with a sign-in identity and roles, and binds an existing user to an OAuth token
 * got by a password grant. register builds a User with one UserAuth and one UserRole per matching
 * role, then saves it through userService. bind loads the user and asks the configured token
 * endpoint for a token. It then stores the token, refresh token and expiry on the user's UserAuth
 * for the request's app key and sign type, reusing a matching entry or creating one. Both methods
 * run in a transaction that rolls back on any exception.
 */
package com.bravara.cloud.account.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.service.IRole;
import com.bravara.cloud.account.service.IUser;
import com.bravara.cloud.account.service.IUserAuth;
import com.bravara.cloud.data.jpa.BaseService;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.Role;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.account.UserAuth;
import com.bravara.cloud.domain.account.UserRole;
import com.bravara.cloud.domain.enums.GrantType;
import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.AuthUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class UserAuthService extends BaseService<UserAuth, String> implements IUserAuth {

    /**
     * Token endpoint URL read from configuration; bind sets it on each TokenRequest before asking
     * for a token.
     */
    @Value("${security.oauth2.client.access-token-uri}")
    private String accessTokenUri;

    @Resource
    private IUser userService;
    @Resource
    private IRole roleService;

    /**
     * 用户注册
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public User register(String identifier, String password, SignType signType, RoleType... roles) {
        User user = new User()
                .setPassword(password)
                .addUserAuth(new UserAuth()
                        .setIdentifier(identifier).setSignType(signType));
        // Roles are matched by their sn column against the enum constant names, e.g. ADMIN and
        // USER give the condition sn in ["ADMIN", "USER"]; a name with no stored role adds
        // nothing.
        List<Role> roleList = roleService.findAll(Condition.build().in("sn", Stream.of(roles).map(Enum::name).collect(Collectors.toList())));
        roleList.forEach(role -> user.addUserRole(new UserRole().setRole(role)));
        return userService.save(user);
    }

    /**
     * 绑定用户
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JsonNode bind(String userId, TokenRequest request) {
        String identifier = request.username();

        User user = userService.findById(userId);
        // Assert.notNull throws IllegalArgumentException, which rolls the transaction back because
        // rollbackFor is Exception.class.
        Assert.notNull(user, "未注册用户\"" + identifier + "\"");

        // The token response must hold both refresh_token and expires_in; otherwise the Optional
        // is empty and a ClientException is thrown, so nothing is saved.
        String accessToken = Optional.of(AuthUtils.getToken(request
                .accessTokenUri(accessTokenUri)
                .grantType(GrantType.PASSWORD)))
                .filter(result -> result.has("refresh_token") && result.has("expires_in"))
                .map(result -> {
                    String token = result.get("access_token").asText();
                    // Picks the first of the user's UserAuth entries whose app key and sign type
                    // both equal the request's, or a new UserAuth when the list is null or none
                    // match, so each app key and sign type pair is overwritten in place rather
                    // than duplicated.
                    this.save(Optional.ofNullable(user.getUserAuths())
                            .map(userAuths -> userAuths.stream()
                                    .filter(userAuth -> request.appKey().equals(userAuth.getAppKey()))
                                    .filter(userAuth -> request.signType().equals(userAuth.getSignType()))
                                    .findFirst()
                                    .orElse(new UserAuth())).orElse(new UserAuth())
                            .setUser(user)
                            .setCredential(token)
                            .setAppKey(request.appKey())
                            .setIdentifier(identifier)
                            .setSignType(request.signType())
                            .setRefreshToken(result.get("refresh_token").asText(null))
                            .setExpiredDate(result.has("expires_in") ? DateKit.getAfterOf(new Date(), result.get("expires_in").asInt(), Calendar.SECOND) : null));
                    // The token returned here becomes accessToken once orElseThrow unwraps it.
                    return token;
                }).orElseThrow(() -> new ClientException("缺少刷新令牌"));
        // The reply carries only the username and access token; the refresh token and expiry stay
        // in the stored UserAuth.
        return JSON.JSONObject()
                .put("username", identifier)
                .put("access_token", accessToken);
    }
}
