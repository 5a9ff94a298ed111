/*
 * Reads the current Spring Security authentication from SecurityContextHolder and derives the
 * token value, client id, user name, authorities and roles from it. The permission checks combine
 * these with cached data. hasSystemAuthorize first looks for the button in the user's cached
 * resources through hasSystemBtn. If that fails, it falls back to a client API check driven by two
 * request headers and the client's cached authorities. parseToken and getAuthoritiesFromClaims
 * work on a JWT's claims map.
 */
package com.bravara.cloud.security;

import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.core.annotation.Logical;
import com.bravara.cloud.core.context.WebContext;
import com.bravara.cloud.domain.oauth2.ClientDetail;
import com.bravara.cloud.helpers.ClientCacheHelper;
import com.bravara.cloud.helpers.UserResCacheHelper;
import com.bravara.cloud.security.core.userdetails.SecurityUserDetails;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.oauth2.common.util.JsonParser;
import org.springframework.security.oauth2.common.util.JsonParserFactory;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.util.StringUtils;

/**
 * 获取Spring Security相关信息
 */
public class SecurityUtils {
    /**
     * Spring OAuth2 JSON parser, used only to turn decoded JWT claims into a map.
     */
    private static final JsonParser objectMapper = JsonParserFactory.create();

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Returns the token value only for an OAuth2 authentication whose details are
     * OAuth2AuthenticationDetails; anything else, including no authentication, gives null.
     */
    public static String getToken() {
        Authentication authentication = getAuthentication();
        if (authentication instanceof OAuth2Authentication) {
            if (authentication.getDetails() instanceof OAuth2AuthenticationDetails) {
                OAuth2AuthenticationDetails details = (OAuth2AuthenticationDetails) authentication.getDetails();
                return details.getTokenValue();
            }
        }
        return null;
    }

    /**
     * Returns null unless the authentication is an OAuth2Authentication.
     */
    public static String getClientId() {
        Authentication authentication = getAuthentication();
        if (authentication instanceof OAuth2Authentication) {
            OAuth2Authentication oAuth2Authentication = (OAuth2Authentication) authentication;
            OAuth2Request oAuth2Request = oAuth2Authentication.getOAuth2Request();
            return oAuth2Request.getClientId();
        }
        return null;
    }

    public static String getUsername() {
        Authentication authentication = getAuthentication();
        // A null or anonymous authentication yields the literal "anonymousUser". A principal that
        // is not UserDetails is converted with toString().
        if (Objects.isNull(authentication) || authentication instanceof AnonymousAuthenticationToken) {
            return "anonymousUser";
        }

        Object principal = authentication.getPrincipal();
        return principal instanceof UserDetails ? ((UserDetails) principal).getUsername() : principal.toString();
    }

    public static List<String> getAuthorities() {
        Authentication authentication = getAuthentication();
        // Gives a new empty list for a null or anonymous authentication, so callers can stream the
        // result without null checks.
        return Objects.nonNull(authentication) && !(authentication instanceof AnonymousAuthenticationToken) ?
                authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toList()) :
                new ArrayList<>();
    }

    public static List<String> getRoles() {
        // Keeps only authorities starting with "ROLE_" and maps each through
        // SecurityUserDetails.eliminateRole; hasSystemRole compares against these mapped values.
        return getAuthorities().stream()
                .filter(authority -> authority.startsWith("ROLE_"))
                .map(SecurityUserDetails.eliminateRole)
                .collect(Collectors.toList());
    }

    public static Map<String, Object> parseToken(String accessToken) {
        try {
            // Any failure to decode the JWT or parse its claims becomes CustomOAuth2Exception with
            // INVALID_TOKEN.
            return objectMapper.parseMap(JwtHelper.decode(accessToken).getClaims());
        } catch (Exception e) {
            throw new CustomOAuth2Exception(CustomOAuth2Exception.ErrorType.INVALID_TOKEN);
        }
    }

    public static List<String> getAuthoritiesFromClaims(Map<String, Object> claims) {
        // Gives an empty list when claims is null, lacks "authorities", or holds something other
        // than a List there. Each element is cast to String, so a non-string element throws
        // ClassCastException.
        return Optional.ofNullable(claims)
                .filter(c -> c.containsKey("authorities"))
                .map(c -> c.get("authorities"))
                .filter(authorities -> authorities instanceof List)
                .map(authorities -> (List<?>) authorities)
                .map(authorities -> authorities.stream().map(authority -> (String) authority).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    public static List<String> getAuthoritiesFromClient(String clientId) {
        // An unknown client, or one with null or empty authorities, gives an empty list. Otherwise
        // the list is mapped through ClientDetail.prefixAuthority.
        return Optional.ofNullable(ClientCacheHelper.get(clientId))
                .map(ClientDetail::getAuthorities)
                .filter(CollectionUtils::isNotEmpty)
                .map(ClientDetail.prefixAuthority)
                .orElse(new ArrayList<>());
    }

    /**
     * 判定当前登录的用户是否含有指定角色
     *
     * @param logical 逻辑：满足所有(AND) / 满足一个(OR)
     * @param roles   角色编码：可传多个
     * @return 是否含有角色
     */
    public static boolean hasSystemRole(Logical logical, String... roles) {
        // With AND, the first missing role returns false; with OR, the first match ends the loop.
        // The result is the last check made, so an empty roles array gives false. Example: OR with
        // "a","b" where only b is held checks a (false), then b (true), and returns true.
        boolean hasRole = false;
        for (String role : roles) {
            // Each role code is trimmed first, so " admin " matches "admin".
            hasRole = hasSystemRole(role.trim());
            if (Logical.AND.equals(logical) && !hasRole) {
                return false;
            }
            if (Logical.OR.equals(logical) && hasRole) {
                break;
            }
        }
        return hasRole;
    }

    /**
     * 判定当前登录的用户是否含有role角色
     *
     * @param role 角色编码
     * @return 是否含有角色
     */
    public static boolean hasSystemRole(String role) {
        // Recomputes the role list from the security context on every call and matches it exactly.
        return getRoles().stream().anyMatch(role::equals);
    }

    /**
     * 是否拥有指定权限
     *
     * @param logical     逻辑：满足所有(AND) / 满足一个(OR)
     * @param authorities 权限 ex：{resCode:btnCode}
     * @return 是否拥有指定权限
     */
    public static boolean hasSystemAuthorize(Logical logical, String... authorities) {
        boolean hasAuthorize = false;
        for (String authority : authorities) {
            // Each entry must split into exactly two parts. "a:b:c" or "ab" throws
            // IllegalArgumentException before any check is made.
            String[] arr = authority.split(":");
            if (arr.length != 2) {
                throw new IllegalArgumentException("Illegal argument");
            }

            // The user name is used for the button lookup and is also passed as the client id to
            // hasClientApi.
            String principal = SecurityUtils.getUsername();
            hasAuthorize = hasSystemBtn(principal, arr[0], arr[1]);

            // The fallback runs only when the button check fails. It needs a current request with
            // both the stage and key headers non-empty; a null request gives false.
            if (!hasAuthorize) {
                hasAuthorize = Optional.ofNullable(WebContext.getRequest())
                        .map(request -> {
                            String stage = request.getHeader(SdkConstants.X_CA_STAGE_HEADER);
                            String apiId = request.getHeader(SdkConstants.X_CA_KEY_HEADER);
                            return StringUtils.hasLength(stage) && StringUtils.hasLength(apiId)
                                    && hasClientApi(principal, stage, apiId);
                        }).orElse(false);
            }
            // Same AND/OR handling as hasSystemRole, so an empty array also gives false.
            if (Logical.AND.equals(logical) && !hasAuthorize) {
                return false;
            }
            if (Logical.OR.equals(logical) && hasAuthorize) {
                break;
            }
        }
        return hasAuthorize;
    }

    /**
     * 是否具有资源按钮
     *
     * @param username 用户
     * @param resSn    资源代码
     * @param btnCode  按钮代码
     * @return 是否具有按钮的权限
     */
    public static boolean hasSystemBtn(String username, String resSn, String btnCode) {
        // A null cached resource list gives false. Within resources whose sn equals resSn, buttons
        // with an empty code are skipped before matching btnCode.
        return Optional.ofNullable(UserResCacheHelper.getList(username))
                .map(resources -> resources.stream().filter(res -> res.getSn().equals(resSn))
                        .anyMatch(res -> res.getButtons().stream().filter(btn -> StringUtils.hasLength(btn.getCode()))
                                .anyMatch(btn -> btn.getCode().equals(btnCode)))
                ).orElse(false);
    }

    /**
     * 是否开发者操作接口权限
     */
    public static boolean hasClientApi(String clientId, String stage, String apiId) {
        // 开发者权限中是否包含 stage:apiId
        Predicate<List<String>> hasApiAuth = authorities -> authorities.stream()
                .map(ClientDetail.eliminateAuthority)
                .anyMatch(authority -> authority.equals(stage + ":" + apiId));

        // The client's authorities are mapped through ClientDetail.eliminateAuthority and compared
        // with stage + ":" + apiId; for example, stage "TEST" and apiId "42" require "TEST:42".
        // getAuthoritiesFromClient returns an empty list rather than null, so an unknown client
        // gives false.
        return Optional.of(SecurityUtils.getAuthoritiesFromClient(clientId))
                .map(hasApiAuth::test)
                .orElse(false);
    }
}
