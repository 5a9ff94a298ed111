/*
 * Exposes public account endpoints under /api/v1: password login, login from a scanned QR image,
 * registration, password reset by email, and a user-info lookup. Login and password reset both
 * look the user up with userService.findSystemUser and answer "未注册账号" when no user is found. Login
 * first checks the account locally through parseException and only then asks the OAuth2 token
 * endpoint at accessTokenUri for a token, using the app secret that getAppSecret reads from
 * AppProperties. QR login reads tickets that QrCodeController stored in QrCodeCacheHelper, so a
 * code must be generated there before it can be used here.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.aop.annotation.RefreshUserRes;
import com.bravara.cloud.account.config.AppProperties;
import com.bravara.cloud.account.service.IUser;
import com.bravara.cloud.account.service.IUserAuth;
import com.bravara.cloud.account.support.QrCodeCacheHelper;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.context.HandlerContext;
import com.bravara.cloud.core.handler.BaseHandler;
import com.bravara.cloud.core.web.multipart.Base64ToImage;
import com.bravara.cloud.core.web.qrcode.QrCodeUtils;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.domain.enums.GrantType;
import com.bravara.cloud.domain.enums.RoleType;
import com.bravara.cloud.domain.enums.SignType;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.dto.message.SendMessage;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.kit.DateKit;
import com.bravara.cloud.kit.Identities;
import com.bravara.cloud.kit.reflection.ReflectionKit;
import com.bravara.cloud.security.AuthUtils;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AutoApi("账户服务")
@RestController
@RequestMapping("/api/v1")
public class LoginController {
    /**
     * Token endpoint URL handed to AuthUtils.getToken on every password login, bound from
     * configuration.
     */
    @Value("${security.oauth2.client.access-token-uri}")
    protected String accessTokenUri;

    @Resource
    protected AppProperties appProperties;
    @Resource
    protected PasswordEncoder passwordEncoder;
    @Resource
    protected IUser userService;
    @Resource
    protected IUserAuth userAuthService;

    @ApiDoc(name = "用户登录",
            description = "根据应用Key、Secret、登录标识、密码登录并返回令牌(JSON字符串)",
            params = {
                    @Param(name = "identifier", description = "登录标识（手机号/邮箱/用户名）", required = true),
                    @Param(name = "password", description = "用户密码", required = true),
                    @Param(name = "appKey", description = "应用Key", required = true)
            })
    @PostMapping("/login")
    public JsonNode login(@RequestParam String identifier,
                          @RequestParam String password,
                          @RequestParam String appKey) {
        return Optional.ofNullable(userService.findSystemUser(identifier)).map(user -> {
            // Local checks run before any token request, so a disabled, expired or wrong-password
            // account gets a specific message; any non-empty message stops the login there.
            String errorString = parseException(user, password);
            if (StringUtils.hasText(errorString)) return WebResult.error(errorString);

            // Password grant: the identifier and raw password are forwarded as username and
            // password. An unknown appKey makes getAppSecret throw ClientException, which
            // propagates out of the lambda instead of becoming a WebResult error.
            return AuthUtils.getToken(new TokenRequest()
                    .accessTokenUri(accessTokenUri)
                    .username(identifier)
                    .password(password)
                    .appKey(appKey)
                    .appSecret(getAppSecret(appKey))
                    .grantType(GrantType.PASSWORD));
        }).orElse(WebResult.error("未注册账号"));
    }

    @ApiDoc(name = "二维码登录",
            description = "解析Base64编码的二维码图片",
            params = {
                    @Param(name = "base64Image", description = "Base64编码字符串", required = true),
            })
    @PostMapping("/login/qrcode")
    public JsonNode loginByQrcode(@RequestParam String base64Image) {
        // The decoded QR text is used as the cache ticket and is accepted only while
        // QrCodeCacheHelper still holds it. The username is everything before the ticket's last
        // colon, e.g. "alice:abc" gives "alice", and the access token is the value cached under
        // that ticket.
        return Optional.of(QrCodeUtils.decode(Base64ToImage.base64ToMutipartFile(base64Image)))
                .filter(QrCodeCacheHelper::has)
                .map(ticket -> WebResult.success()
                        .put("username", ticket.substring(0, ticket.lastIndexOf(':')))
                        .put("access_token", QrCodeCacheHelper.get(ticket)))
                .orElse(WebResult.error("无效二维码"));
    }

    @ApiDoc(name = "用户注册",
            params = {
                    @Param(name = "identifier", description = "登录标识（手机号/邮箱/用户名）", required = true),
                    @Param(name = "password", description = "用户密码", required = true),
                    @Param(name = "signType", description = "登录类型（USERNAME/MOBILE/EMAIL")
            })
    @Log(name = "用户注册")
    @PostMapping("/login/register")
    public JsonNode register(@RequestParam String identifier, @RequestParam String password, SignType signType) {
        // signType is optional and defaults to USERNAME; every account created here gets
        // RoleType.USER.
        if (Objects.isNull(signType)) signType = SignType.USERNAME;
        userAuthService.register(identifier, password, signType, RoleType.USER);
        // Attaches a message naming the identifier and sign type for the @Log record; it is
        // reached only if register returned without throwing.
        LogUitls.putArgs(LogMessageObject.Info(String.format("用户注册：[用户名:%s,注册类型:%s]", identifier, signType)));
        return WebResult.success();
    }

    @ApiDoc(name = "密码重置",
            params = {
                    @Param(name = "identifier", description = "登录标识（手机号/邮箱/用户名）", required = true),
                    @Param(name = "redirectUri", description = "回调URI（一般为登录页）", required = true),
            })
    @PostMapping("/login/password/reset")
    public JsonNode resetPassword(@RequestParam String identifier, @RequestParam String redirectUri) {
        return Optional.ofNullable(userService.findSystemUser(identifier)).map(user -> {
            // A user holding any admin role is refused, so admin passwords cannot be reset through
            // this endpoint.
            if (user.getUserRoles().stream().anyMatch(userRole -> userRole.getRole().isAdminRole()))
                return WebResult.error("禁止重置超级管理员密码");

            String email = user.getEmail();
            // Reset needs a bound email because the new password is delivered only by mail.
            if (StringUtils.isEmpty(email)) return WebResult.error("未绑定邮箱，无法使用找回密码功能");

            // Makes a 10-character random base62 password and stores only its encoded form. The
            // stored password is changed before the mail step starts, and the plain value appears
            // only in the mail content.
            String newPassword = Identities.randomBase62(10);
            userService.updateByProperty(user.getId(), "password", passwordEncoder.encode(newPassword));

            // 发送邮件
            HandlerContext.getHandler().proceed(BaseHandler.Type.SEND_EMAIL, new SendMessage()
                    .setSubject("小神龙 - 密码重置")
                    .setTo(new String[]{email})
                    .setContent("您的登录密码重置为：" + newPassword + "，字母区分大小写，请尽快修改密码。")
                    .setRedirectUri(redirectUri)
                    .setRedirectText("前往小神龙")
                    .setCreatedDate(DateKit.now()));
            return WebResult.success();
        }).orElse(WebResult.error("未注册账号"));
    }

    @ApiDoc(name = "登录后获取用户信息",
            description = "根据手机号/邮箱/用户名获取用户信息（不返回密码）",
            params = {
                    @Param(name = "identifier", description = "登录标识（手机号/邮箱/用户名）", required = true),
            })
    @RefreshUserRes(value = "#identifier", property = RefreshUserRes.PROPERTY.USER_IDENTIFIER)
    @GetMapping("/getUserInfo")
    public User getUserInfo(@RequestParam String identifier) {
        // When no user matches, Assert.notNull throws IllegalArgumentException carrying the
        // message. Otherwise the User returned is the one reloaded by id through loadResources,
        // not the lookup result.
        User user = userService.findSystemUser(identifier);
        Assert.notNull(user, "用户不存在");
        return userService.loadResources(user.getId());
    }

    /**
     * Reads the AppProperties field whose name equals appKey by reflection and casts its value to
     * String. A null value becomes ClientException("应用不存在").
     */
    String getAppSecret(String appKey) {
        return Optional.ofNullable(ReflectionKit.getFieldValue(appProperties, appKey)).map(secret -> (String) secret)
                .orElseThrow(() -> new ClientException("应用不存在"));
    }

    /**
     * Returns the first failed check as a message, or null when the account may log in. The order
     * is enabled, then not expired for SignType.UAA, then password match through passwordEncoder;
     * a null user gives "账户不存在".
     */
    private String parseException(User user, String password) {
        String error = null;
        if (Objects.nonNull(user)) {
            if (!user.isEnabled()) {
                error = "账户已禁用";
            } else if (user.isExpired(SignType.UAA)) {
                error = "身份已过期";
            } else if (!user.passwordMatches(password, passwordEncoder)) {
                error = "密码有误，请重新输入";
            }
        } else {
            error = "账户不存在";
        }
        return error;
    }
}
