/*
 * Calls OAuth2 token and user-info endpoints, and reads the current Spring Security context.
 * Building a TokenProvider stores its RestTemplate in a static field. The static getToken
 * (non-third-party path) and getUserInfo use that field, so a TokenProvider must be constructed
 * before those calls. getToken checks the request, builds grant-specific parameters, posts them
 * through OKHttpClient or the RestTemplate, and turns an "error" reply into a ClientException. The
 * other methods read the username, roles, raw token and client_id claim from the current thread's
 * authentication.
 */
package com.bravara.cloud.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.entity.ContentType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.oauth2.common.util.JsonParser;
import org.springframework.security.oauth2.common.util.JsonParserFactory;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class TokenProvider {
    private static final String HTTP_AUTH_USER = "<HTTP_AUTH_USER>";
    private static final String HTTP_AUTH_PASSWORD = "<HTTP_AUTH_PASSWORD>";
    /**
     * Used only to turn the decoded JWT claims text into a map.
     */
    private static final JsonParser objectMapper = JsonParserFactory.create();
    /**
     * One shared map: each getAuthHeader() call overwrites its Authorization entry and returns
     * this same instance to every caller.
     */
    private static final Map<String, String> authHeader = new HashMap<>();
    /**
     * This is null until a TokenProvider is built, and it is replaced whenever another one is
     * built.
     */
    private static RestTemplate restTemplate;

    public TokenProvider(RestTemplate restTemplate) {
        TokenProvider.restTemplate = restTemplate;
    }

    /**
     * 获取 basic-auth 请求头
     *
     * @return Map
     */
    public static Map<String, String> getAuthHeader() {
        authHeader.put(HttpHeaders.AUTHORIZATION, getAuthHeader(HTTP_AUTH_USER, HTTP_AUTH_PASSWORD));
        return authHeader;
    }

    /**
     * Builds an HTTP Basic value by encoding "key:secret" as US-ASCII bytes and then Base64. For
     * example, key "app" and secret "s" give "Basic YXBwOnM=".
     */
    public static String getAuthHeader(String key, String secret) {
        String auth = key + ":" + secret;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("US-ASCII")));
        return "Basic " + new String(encodedAuth);
    }

    /**
     * 非第三方模式获取 token
     */
    public static JsonNode getToken(TokenRequest request) {
        // Passes isThirdparty as false, so the request goes through the shared RestTemplate.
        return getToken(request, false);
    }

    /**
     * 自定义获取token
     *
     * @param request      请求参数Builder
     * @param isThirdparty 是否是第三方模式
     */
    public static JsonNode getToken(TokenRequest request, boolean isThirdparty) {
        // A null URI, key or secret throws IllegalArgumentException before any header is built or
        // any network call is made.
        Assert.notNull(request.accessTokenUri(), "参数\"accessTokenUri\"不能为空");
        Assert.notNull(request.appKey(), "参数\"clientId\"不能为空");
        Assert.notNull(request.appSecret(), "参数\"clientSecret\"不能为空");

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());
        headers.add(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.toString());

        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // The enum constant name, lowercased, is the grant_type value; for example,
        // AUTHORIZATION_CODE becomes "authorization_code".
        params.add("grant_type", request.grantType().name().toLowerCase());
        params.add("client_id", request.appKey());
        params.add("client_secret", request.appSecret());
        // 根据grantType添加部分特殊参数
        switch (request.grantType()) {
            case PASSWORD:
                Assert.notNull(request.username(), "参数\"username\"不能为空");
                Assert.notNull(request.password(), "参数\"password\"不能为空");
                params.add("username", request.username());
                params.add("password", request.password());
                break;
            case AUTHORIZATION_CODE:
                Assert.notNull(request.code(), "参数\"code\"不能为空");
                Assert.notNull(request.redirectUri(), "参数\"redirectUri\"不能为空");
                params.add("code", request.code());
                params.add("redirect_uri", request.redirectUri());
                break;
            case REFRESH_TOKEN:
                Assert.notNull(request.refreshToken(), "参数\"refreshToken\"不能为空");
                params.add("refresh_token", request.refreshToken());
                break;
            // Any other grant type sends only grant_type, client_id and client_secret.
            default:
                break;
        }

        // Third-party mode sends the parameters as query parameters through OKHttpClient, keeping
        // only the first value per key. Otherwise they go as the form-encoded body through the
        // RestTemplate.
        JsonNode result = isThirdparty ?
                OKHttpClient.getInstance().invoke(new ClientRequest()
                        .path(request.accessTokenUri()).method(HttpMethod.POST).headers(headers.toSingleValueMap())
                        .queries(params.toSingleValueMap())).getJsonNode() :
                restTemplate.
                        exchange(request.accessTokenUri(), HttpMethod.POST,
                                new HttpEntity<>(params, headers), JsonNode.class).getBody();

        // 返回错误时抛出异常
        if (Objects.nonNull(result) && result.has("error")) {
            // The exception text comes from the "message" field, else "error_description", else "error".
            JsonNode message = result.has("message") ? result.get("message")
                    : result.has("error_description") ? result.get("error_description") : result.get("error");
            throw new ClientException(message.asText());
        }
        // A body without "error" is returned as is, and so is a null body.
        return result;
    }

    public static JsonNode getUserInfo(TokenRequest request) {
        // Unlike getToken, this never goes through OKHttpClient and never checks for an error
        // field. It depends on the static RestTemplate being set.
        Assert.notNull(request.userInfoUri(), "参数\"userInfoUri\"不能为空");
        Assert.notNull(request.accessToken(), "参数\"accessToken\"不能为空");

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + request.accessToken());

        return restTemplate.
                exchange(request.userInfoUri(), HttpMethod.GET,
                        new HttpEntity<>(headers), JsonNode.class).getBody();
    }

    /**
     * 获取用户名
     */
    public static String getUsername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Returns "anonymousUser" when there is no authentication or principal. A UserDetails
        // principal gives its username, and any other principal gives its toString().
        return Objects.isNull(auth) || Objects.isNull(auth.getPrincipal()) ? "anonymousUser" :
                auth.getPrincipal() instanceof UserDetails ?
                        ((UserDetails) auth.getPrincipal()).getUsername() : auth.getPrincipal().toString();
    }

    /**
     * 是否授权
     */
    public static boolean isGranted(String role) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (Objects.isNull(auth) || Objects.isNull(auth.getPrincipal())) return false;
        // Callers pass the bare role name: isGranted("ADMIN") is true only if some authority
        // equals "ROLE_ADMIN" exactly.
        String _role = "ROLE_" + role;
        return auth.getAuthorities().stream().anyMatch(authority -> _role.equals(authority.getAuthority()));
    }

    public static String getAppKey() {
        // Returns "" when the context holds no token or the claims have no client_id.
        return getClaims().getOrDefault("client_id", "").toString();
    }

    private static Map<String, Object> getClaims() {
        String token = getContextToken();
        // JwtHelper.decode splits the JWT and Base64-decodes its claims segment, and the JSON text
        // is then parsed into a map. A missing or blank token gives an empty map.
        return StringUtils.hasText(token) ? objectMapper.parseMap(JwtHelper.decode(token).getClaims()) : new HashMap<>();
    }

    public static String getContextToken() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Only an OAuth2Authentication whose details are OAuth2AuthenticationDetails has a token
        // value. Any other authentication, or none, gives null.
        return (auth instanceof OAuth2Authentication &&
                auth.getDetails() instanceof OAuth2AuthenticationDetails) ?
                ((OAuth2AuthenticationDetails) auth.getDetails()).getTokenValue() : null;
    }
}
