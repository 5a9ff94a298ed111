/*
 * Checks the current user's access. hasAuthorize looks up the cached user by the token's username
 * and searches for a button code under a resource, while hasRole asks TokenProvider about each
 * role. Both stop early: AND stops at the first failure and OR at the first success.
 */
package com.bravara.cloud.core.aspectj;

import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.domain.account.User;
import com.bravara.cloud.helpers.UserCacheHelper;
import com.bravara.cloud.security.TokenProvider;

import java.util.Objects;

import org.springframework.util.StringUtils;

/**
 * 权限认证工具
 *
 */
public class AuthorizeUtils {
    /**
     * Button entries with empty codes are skipped; a missing or disabled user always fails.
     */
    private static boolean hasBtn(User user, String resSn, String btnCode) {
        return Objects.nonNull(user) && user.isEnabled() && user.getResources().stream()
                .filter(res -> res.getSn().equals(resSn))
                .anyMatch(res -> res.getButtons().stream()
                        .filter(btn -> StringUtils.hasLength(btn.getCode()))
                        .anyMatch(btn -> btn.getCode().equals(btnCode)));
    }

    /**
     * 校验权限
     *
     * @param logical     逻辑
     * @param authorities 权限集合
     * @return boolean
     */
    static boolean hasAuthorize(Logical logical, String... authorities) {
        boolean hasAuthorize = false;
        for (String authority : authorities) {
            // Each authority must be "resource:button", e.g. "user:add"; "user" or "a:b:c" throws.
            String[] arr = authority.split(":");
            if (arr.length != 2) {
                throw new IllegalArgumentException("非法参数！");
            }
            hasAuthorize = hasBtn(UserCacheHelper.get(TokenProvider.getUsername()), arr[0], arr[1]);

            if (Logical.AND.equals(logical) && !hasAuthorize) return false;
            if (Logical.OR.equals(logical) && hasAuthorize) break;
        }
        // With no authorities the result is false in both modes; for any other logical value, only
        // the last check decides.
        return hasAuthorize;
    }

    /**
     * 校验角色
     *
     * @param logical 逻辑
     * @param roles   角色集合
     * @return boolean
     */
    static boolean hasRole(Logical logical, String... roles) {
        boolean hasRole = false;
        for (String role : roles) {
            // Roles are trimmed, so " admin " is checked as "admin".
            hasRole = TokenProvider.isGranted(role.trim());

            if (Logical.AND.equals(logical) && !hasRole) return false;
            if (Logical.OR.equals(logical) && hasRole) break;
        }
        return hasRole;
    }
}
