/*
 * Pre-stage Zuul filter that checks the bearer token on requests an earlier filter has already
 * matched to an API, stored in the context under "apiKey". It parses the token's claims, works out
 * the caller's authority list, and puts the token, client id and authorities into the request
 * context for later filters. When the API is marked authorized, it also requires an authority
 * equal to the API's stage and sn. A missing, invalid or insufficient token then sets an OAuth2
 * error response through RequestHelper. APIs not marked authorized pass through even without a
 * token.
 */
package com.bravara.cloud.gateway.filters.pre;

import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.oauth2.ClientDetail;
import com.bravara.cloud.gateway.filters.support.GwFilterConstants;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.security.SecurityUtils;
import com.bravara.cloud.security.oauth2.common.exceptions.CustomOAuth2Exception;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;
import org.springframework.security.oauth2.provider.authentication.TokenExtractor;

/**
 * 认证令牌过滤器
 */
public class JwtAuthenticationFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);
    /**
     * One extractor instance is shared by every filter instance. It returns null when the request
     * carries no bearer token, and run treats that as unauthenticated.
     */
    private static final TokenExtractor tokenExtractor = new BearerTokenExtractor();
    private final RequestHelper helper;

    public JwtAuthenticationFilter(RequestHelper helper) {
        this.helper = helper;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return GwFilterConstants.JWT_AUTHENTICATION_FILTER_ORDER;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Runs only when no earlier filter recorded a throwable and the API lookup stored an
        // "apiKey" entry; run relies on that entry for its cast and its isAuthorized checks.
        return Objects.isNull(ctx.getThrowable()) && ctx.containsKey("apiKey");
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        log.debug("OAuth filter >>> {} >>> {}", request.getMethod(), request.getRequestURL());

        BaseApi api = (BaseApi) ctx.get("apiKey");
        Authentication auth = tokenExtractor.extract(request);

        if (Objects.nonNull(auth)) {
            try {
                // The extractor's principal is the raw token string, which is parsed into claims
                // here.
                String accessToken = (String) auth.getPrincipal();
                Map<String, Object> claims = SecurityUtils.parseToken(accessToken);
                String clientId = (String) claims.get("client_id");
                List<String> authorities;
                // Tokens that carry user_name take their authorities from the client's
                // registration; other tokens use the authorities listed in their own claims.
                if (claims.containsKey("user_name")) {
                    authorities = SecurityUtils.getAuthoritiesFromClient(clientId);
                } else {
                    authorities = SecurityUtils.getAuthoritiesFromClaims(claims);
                }
                // Every authority is passed through ClientDetail.eliminateAuthority first, so the
                // route check below compares against the transformed values.
                authorities = authorities.stream().map(ClientDetail.eliminateAuthority).collect(Collectors.toList());
                log.debug(">>>>>> client_id: {}, authorities: {}", clientId, authorities);

                // The key is upper-cased to "ACCESS_TOKEN", while client_id and authorities keep
                // lower-case keys.
                ctx.set("access_token".toUpperCase(), accessToken);
                ctx.set("client_id", clientId);
                ctx.set("authorities", authorities);
                // The required authority is stage and sn joined by a colon; for example, stage
                // "test" and sn "42" give "test:42".
                if (api.isAuthorized()) {
                    filterApiAuth(ctx, authorities, api.getStage() + ":" + api.getSn());
                }
            } catch (CustomOAuth2Exception e) {
                // A token the parser rejects with CustomOAuth2Exception is reported as
                // INVALID_TOKEN, but only for authorized APIs.
                failedAuthentication(ctx, api, CustomOAuth2Exception.ErrorType.INVALID_TOKEN);
            }
        } else {
            failedAuthentication(ctx, api, CustomOAuth2Exception.ErrorType.UNAUTHORIZED);
        }
        return null;
    }

    private void filterApiAuth(RequestContext ctx, List<String> authApis, String routeId) {
        log.debug(">>>>>> API permission check >>> {}", routeId);
        // The match is exact and case-sensitive, so an empty authority list never grants access.
        Predicate<List<String>> hasApiAuth = authorities -> authorities.stream().anyMatch(authority -> authority.equals(routeId));
        // Optional.of needs a non-null list. orElseGet runs only when no authority matches; it
        // sets ACCESS_DENIED, and the null it returns is discarded.
        Optional.of(authApis)
                .filter(hasApiAuth)
                .orElseGet(() -> {
                    helper.setResponseOAuth2Exception(ctx, CustomOAuth2Exception.ErrorType.ACCESS_DENIED);
                    return null;
                });
    }

    /**
     * Sets an error only for authorized APIs, so open APIs still route with no token or a bad one;
     * they just lack the context entries.
     */
    private void failedAuthentication(RequestContext ctx, BaseApi api, CustomOAuth2Exception.ErrorType type) {
        if (api.isAuthorized()) {
            helper.setResponseOAuth2Exception(ctx, type);
        }
    }
}
