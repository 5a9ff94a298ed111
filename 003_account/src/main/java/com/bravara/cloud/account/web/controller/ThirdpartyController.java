/*
 * Serves third-party sign-in under /api/v1/3rd: exchanging an authorization code for a token,
 * logging in through a stored binding, and listing, binding and unbinding third-party accounts. A
 * binding is a UserAuth record keyed by app key, identifier and sign type. Login returns its
 * stored credential while it is valid, otherwise trades the refresh token for a new token and
 * writes that back onto the same record. Bind makes sure a local user exists before handing the
 * request to userAuthService, and unbind removes the binding from its owning user.
 * userAuthService, userService, passwordEncoder, accessTokenUri and getAppSecret are inherited
 * from LoginController.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.account.UserAuth;
import com.bravara.cloud.domain.enums.GrantType;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.json.JSON;
import com.bravara.cloud.security.AuthUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;

@AutoApi("账户服务")
@RestController
@RequestMapping("/api/v1/3rd")
public class ThirdpartyController extends LoginController {
    private static final Logger log = LoggerFactory.getLogger(ThirdpartyController.class);

    @ApiDoc(name = "授权码模式获取第三方令牌信息", body = true,
            params = {
                    @Param(name = "request", description = "令牌模型")
            }
    )
    @PostMapping(value = "/getTokenByThirdparty")
    public JsonNode getTokenByThirdparty(@RequestBody TokenRequest request) {
        // The grant type is forced to AUTHORIZATION_CODE, replacing whatever the client put in the
        // request.
        return AuthUtils.getToken(request.grantType(GrantType.AUTHORIZATION_CODE), false);
    }

    @ApiDoc(name = "第三方登录", description = "返回包含令牌的JSON字符串",
            params = {
                    @Param(name = "username", description = "登录用户名", required = true),
                    @Param(name = "signType", description = "登录类型", required = true),
                    @Param(name = "appKey", description = "应用Key", required = true)
            }
    )
    @GetMapping("/login")
    public JsonNode login(@RequestParam String username, @RequestParam SignType signType, @RequestParam String appKey) {
        // All three keys must match, so the same identifier under another app key or sign type
        // counts as unbound and yields null.
        UserAuth userAuth = userAuthService.findOne(Condition.build()
                .eq("appKey", appKey).eq("identifier", username).eq("signType", signType));

        String accessToken;
        // 第三方登录前先校验是否注册本系统
        if (Objects.isNull(userAuth)) {
            log.debug("未注册应用跳转至绑定页");
            // Not being bound is still a success result; the client has to read the redirect flag
            // to send the user to the binding page.
            return WebResult.success("首次登录绑定用户").put("redirect", true);
        }

        // 判断该令牌是否过期，未过期直接返回，否则通过刷新令牌重新获取
        if (!userAuth.isExpired()) {
            // The stored credential is returned as is, with no call to the token endpoint.
            accessToken = userAuth.getCredential();
            log.debug("令牌未过期直接返回密码凭证");
        } else {
            log.debug("令牌已过期");
            // The refresh request is built from the app's key and secret plus the stored refresh
            // token. A response without access_token ends in ClientException, which this catch
            // does not handle, so it propagates instead of turning into a redirect.
            try {
                // 刷新令牌判断是否过期，未过期重新获取新令牌，否则走绑定流程
                accessToken = Optional.of(AuthUtils.getToken(new TokenRequest()
                        .accessTokenUri(accessTokenUri)
                        .appKey(appKey)
                        .appSecret(getAppSecret(appKey))
                        .refreshToken(userAuth.getRefreshToken())
                        .grantType(GrantType.REFRESH_TOKEN)))
                        .filter(result -> result.has("access_token"))
                        .map(result -> {
                            log.debug("令牌已过期并且刷新令牌未过期则通过刷新令牌获取新令牌并更新用户授权信息");

                            // The stored record is updated before the token is returned. If the
                            // response has no refresh_token, the old one is kept. expires_in is
                            // counted from now: 7200 gives an expiry 7200 seconds ahead, and a
                            // missing expires_in leaves the expiry date null.
                            String token = result.get("access_token").asText();

                            // 更新授权信息
                            userAuthService.save(userAuth
                                    .setCredential(token)
                                    .setRefreshToken(result.path("refresh_token").asText(userAuth.getRefreshToken()))
                                    .setExpiredDate(result.has("expires_in") ?
                                            DateKit.getAfterOf(new Date(), result.get("expires_in").asInt(), Calendar.SECOND) : null)
                            );
                            return token;
                        })
                        .orElseThrow(() -> new ClientException("获取令牌失败"));
            } catch (HttpClientErrorException e) {
                // Spring raises HttpClientErrorException for a 4xx reply from the token endpoint,
                // which this branch takes to mean the refresh token is no longer accepted.
                log.debug("令牌和刷新令牌都已过期则跳转至绑定页");
                return WebResult.success("身份已过期，请输入密码确认").put("redirect", true);
            }
        }
        // Both the valid and the refreshed paths answer with a bare object holding only
        // access_token.
        return JSON.JSONObject().put("access_token", accessToken);
    }

    @ApiDoc(name = "第三方列表", description = "返回第三方应用集合",
            params = {
                    @Param(name = "identifier", description = "登录标识", position = ParamPosition.PATH),
                    @Param(name = "appKey", description = "应用Key", required = true)
            }
    )
    @GetMapping("/{identifier}")
    public List<UserAuth> list(@PathVariable String identifier, @RequestParam String appKey) {
        // Excluding the USERNAME, MOBILE and EMAIL sign types leaves only the third-party bindings
        // of this identifier within the app.
        return userAuthService.findAll(Condition.build()
                .eq("identifier", identifier).eq("appKey", appKey)
                .ne("signType", SignType.USERNAME)
                .ne("signType", SignType.MOBILE)
                .ne("signType", SignType.EMAIL));
    }

    @ApiDoc(name = "第三方绑定", description = "包含令牌的JSON字符串", body = true,
            params = {
                    @Param(name = "request", description = "令牌模型")
            }
    )
    @Log(name = "第三方绑定")
    @PostMapping("/bind")
    public JsonNode bind(@RequestBody TokenRequest request) {
        // 查询应用系统凭证
        request.appSecret(getAppSecret(request.appKey()));

        // The app secret has already been filled into the request, so the later bind call receives
        // it along with the user's fields.
        String username = request.username();
        User user = userService.findSystemUser(username);

        // 第三方授权前先校验是否注册本系统，若未注册则先注册本系统
        if (Objects.isNull(user)) {
            // An unknown username is registered on the spot as a USERNAME account, using the
            // password and role from the request.
            user = userAuthService.register(username, request.password(), SignType.USERNAME, request.role());
        } else if (!user.passwordMatches(request.password(), passwordEncoder)) {
            // For an existing user with a wrong password, nothing is saved and no binding is made.
            return WebResult.error("密码有误，请重新输入");
        }

        // 更新用户信息
        user.setRealName(request.realName());
        // The request's real name and avatar replace the stored ones whenever binding gets this
        // far.
        user.setAvatar(request.avatar());
        userService.save(user);
        LogUitls.putArgs(LogMessageObject.Info(String.format("用户%s绑定了%s账户", username, request.signType())));

        // The binding is created for the user's id from the full request.
        return userAuthService.bind(user.getId(), request);
    }

    @ApiDoc(name = "第三方解绑",
            params = {
                    @Param(name = "identifier", description = "登录标识", required = true),
                    @Param(name = "signType", description = "登录类型", required = true),
                    @Param(name = "appKey", description = "应用Key", required = true)
            }
    )
    @Log(name = "第三方解绑")
    @PostMapping("/unbind")
    public JsonNode unbind(@RequestParam String identifier, @RequestParam SignType signType, @RequestParam String appKey) {
        // The initializer loads the binding's user association, which is read right after the
        // lookup.
        userAuthService.setLazyInitializer(entity -> Hibernate.initialize(entity.getUser()));
        UserAuth found = userAuthService.findOne(Condition.build().eq("identifier", identifier).eq("appKey", appKey).eq("signType", signType));
        if (Objects.isNull(found)) {
            return WebResult.error("未找到绑定信息");
        }
        User user = found.getUser();
        // Every auth of this user with the same sign type and app key is removed, whatever its
        // identifier. The change is saved through the owning user, not by deleting the UserAuth
        // record directly.
        user.getUserAuths().removeIf(userAuth -> userAuth.getSignType().equals(signType) && userAuth.getAppKey().equals(appKey));
        userService.save(user);
        LogUitls.putArgs(LogMessageObject.Info(String.format("用户%s解绑了%s账户", identifier, signType)));
        return WebResult.success();
    }
}
