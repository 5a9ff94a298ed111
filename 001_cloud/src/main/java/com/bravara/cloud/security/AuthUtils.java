/*
 * Builds Authorization header maps and calls an OAuth2 token endpoint and a user-info endpoint.
 * getToken checks the TokenRequest, builds a form whose extra fields depend on the grant type, and
 * posts it through either the Spring RestTemplate bean or OKHttpClient. It then turns an "error"
 * field in the JSON reply into a ClientException. The RestTemplate is looked up from the
 * application context when the class loads, and again on first use if that lookup failed.
 */
package com.bravara.cloud.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.config.annotation.ApplicationContextHold;
import com.bravara.cloud.core.http.OKHttpClient;
import com.bravara.cloud.dto.oauth.TokenRequest;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.kit.http.ClientRequest;
import com.netflix.config.DynamicPropertyFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class AuthUtils {
    private static final Logger log = LoggerFactory.getLogger(AuthUtils.class);
    /**
     * Set by the static block; it stays null if the context lookup throws at class load, and
     * restTemplate() retries later.
     */
    private static RestTemplate restTemplate;

    static {
        // Failures are only logged, so class loading still succeeds when the bean is not yet
        // available.
        try {
            restTemplate = (RestTemplate) ApplicationContextHold.getBean("restTemplate");
            log.debug("Loaded restTemplate [{}]", RestTemplate.class.getName());
        } catch (Exception e) {
            log.error("Could not autowire restTemplate [{}]", RestTemplate.class.getName(), e);
        }
    }

    /**
     * Every request goes through this accessor, so a bean missing at class load is fetched on
     * first use.
     */
    private static RestTemplate restTemplate() {
        if (restTemplate == null) {
            restTemplate = (RestTemplate) ApplicationContextHold.getBean("restTemplate");
        }
        return restTemplate;
    }

    /**
     * true builds a Basic header from configured credentials; false builds a Bearer header with
     * the current authentication's token.
     */
    public static Map<String, String> getAuthHeader(boolean isBasicAuth) {
        return isBasicAuth ? getBasicAuthHeader() : getOAuth2AuthHeader();
    }

    private static Map<String, String> getOAuth2AuthHeader() {
        return new HashMap<String, String>() {
            private static final long serialVersionUID = 8204396928313599702L;

            {
                // The token comes from SecurityUtils.getToken(), read from the security context of
                // the calling thread.
                put("Authorization", String.format("%s %s", OAuth2AccessToken.BEARER_TYPE, SecurityUtils.getToken()));
            }
        };
    }

    /**
     * The user name and password are read from dynamic properties on every call, so later property
     * changes apply to the next header. Built-in defaults are used when the properties are unset.
     */
    public static Map<String, String> getBasicAuthHeader() {
        return new HashMap<String, String>() {
            private static final long serialVersionUID = 8204396928313599702L;

            {
                put("Authorization", getBasicAuthHeader(
                        DynamicPropertyFactory.getInstance().getStringProperty("spring.security.user.name", "admin").get(),
                        DynamicPropertyFactory.getInstance().getStringProperty("spring.security.user.password", "123456").get()
                ));
            }
        };
    }

    private static String getBasicAuthHeader(String key, String secret) {
        // Joins key and secret with a colon, encodes the result as US-ASCII, then Base64. For
        // example, key "a" and secret "b" give "Basic YTpi".
        return "Basic " + new String(Base64.encodeBase64((key + ":" + secret).getBytes(StandardCharsets.US_ASCII)));
    }

    public static JsonNode getToken(TokenRequest request) {
        // Defaults to the RestTemplate path.
        return getToken(request, true);
    }

    public static JsonNode getToken(TokenRequest request, boolean loadBalancer) {
        // The three common fields are checked before anything is sent; Assert.notNull throws
        // IllegalArgumentException with the given message.
        Assert.notNull(request.accessTokenUri(), "参数\"accessTokenUri\"不能为空");
        Assert.notNull(request.appKey(), "参数\"clientId\"不能为空");
        Assert.notNull(request.appSecret(), "参数\"clientSecret\"不能为空");

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED.toString());
        headers.add(HttpHeaders.ACCEPT, "application/json");

        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // The lowercased enum name is the grant_type value; AUTHORIZATION_CODE becomes
        // "authorization_code".
        params.add("grant_type", request.grantType().name().toLowerCase());
        params.add("client_id", request.appKey());
        params.add("client_secret", request.appSecret());

        // Each listed grant type checks and adds only its own fields. Any other type falls to
        // default and sends just the three common fields.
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
            default:
                break;
        }

        // With loadBalancer true, params go as the form body of a RestTemplate POST. Otherwise the
        // headers and params are flattened to single values, and the params are passed to
        // OKHttpClient as queries.
        JsonNode result = loadBalancer ?
                restTemplate().exchange(
                        request.accessTokenUri(),
                        HttpMethod.POST,
                        new HttpEntity<>(params, headers),
                        JsonNode.class
                ).getBody() :
                OKHttpClient.getInstance()
                        .invoke(
                                new ClientRequest()
                                        .path(request.accessTokenUri())
                                        .method(HttpMethod.POST)
                                        .headers(headers.toSingleValueMap())
                                        .queries(params.toSingleValueMap())
                        )
                        .getJsonNode();

        // A reply containing "error" raises ClientException with its "message" text if present,
        // else the "error" text. A null reply is returned as it is.
        if (Objects.nonNull(result) && result.has("error")) {
            throw new ClientException(result.get(result.has("message") ? "message" : "error").asText());
        }
        return result;
    }

    /**
     * Sends the access token as a Bearer header in a GET, always through restTemplate(), and
     * returns the body without checking for an error field.
     */
    public static JsonNode getUserInfo(TokenRequest request) {
        Assert.notNull(request.userInfoUri(), "参数\"userInfoUri\"不能为空");
        Assert.notNull(request.accessToken(), "参数\"accessToken\"不能为空");

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, String.format("%s %s", OAuth2AccessToken.BEARER_TYPE, request.accessToken()));

        return restTemplate().exchange(
                request.userInfoUri(),
                HttpMethod.GET,
                new HttpEntity<>(headers),
                JsonNode.class
        ).getBody();
    }
}
