/*
 * Decides whether a filter request may proceed by comparing the attributes its URL requires with
 * the authorities the caller holds. Every non-blank required attribute must appear among the
 * caller's authorities, so the rule is all-of, not any-of. An empty or null attribute set lets the
 * request through. The username worked out here only feeds a trace log.
 */
package com.bravara.cloud.security.access;

import com.bravara.cloud.security.SecurityUtils;
import com.bravara.cloud.security.core.userdetails.SecurityUserDetails;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 决策控制授权
 */
public class CustomAccessDecisionManager implements AccessDecisionManager {
    private static final Logger log = LoggerFactory.getLogger(CustomAccessDecisionManager.class);

    @Override
    public void decide(Authentication authentication, Object obj, Collection<ConfigAttribute> configAttributes)
            throws AccessDeniedException, InsufficientAuthenticationException {

        // 资源没有配置权限表示不需要任何权限就可以访问
        if (CollectionUtils.isEmpty(configAttributes)) return;

        // The secure object is cast without a check, so this manager only handles FilterInvocation
        // objects.
        String url = ((FilterInvocation) obj).getRequestUrl();
        String username;
        Object principal = authentication.getPrincipal();
        // A SecurityUserDetails principal supplies the name directly; any other principal type
        // falls back to SecurityUtils.
        if (principal instanceof SecurityUserDetails) {
            SecurityUserDetails user = (SecurityUserDetails) principal;
            username = user.getUsername();
        } else {
            username = SecurityUtils.getUsername();
        }
        log.trace("url: {}, username：{}", url, username);

        // 资源需要的权限列表(从所有角色权限列表找出URL匹配的权限集合)
        if (configAttributes.stream()
                .map(ConfigAttribute::getAttribute)
                .filter(StringUtils::hasText)
                .anyMatch(attribute -> authentication.getAuthorities()
                        .stream()
                        .map(authority -> authority.getAuthority().trim())
                        .peek(authority -> log.trace("authority matching: {} >>> {}", attribute, authority))
                        .noneMatch(attribute::equals))) {
            // Reached when some non-blank attribute equals no authority. Authorities are trimmed
            // before the exact, case-sensitive comparison, but attributes are not. Example:
            // required ROLE_A and ROLE_B, held " ROLE_A " only; ROLE_A matches after the trim,
            // ROLE_B matches nothing, so access is denied.
            throw new AccessDeniedException("Access is denied");
        }
    }

    /**
     * Both supports methods accept every attribute and every class, so no configuration is
     * rejected on support grounds.
     */
    @Override
    public boolean supports(ConfigAttribute attribute) {
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }
}
