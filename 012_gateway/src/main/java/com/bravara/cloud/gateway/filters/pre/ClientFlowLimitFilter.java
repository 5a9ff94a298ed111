/*
 * A Zuul pre filter that rate-limits requests per OAuth2 client. It runs only when earlier filters
 * left no error, an API key and an access token in the request context, set Authority_Access true,
 * and did not set Flow_Limit_Access false. It takes the client id from the security context and
 * fetches that client's limit settings through SignClient. It then asks a Redis-backed counter,
 * keyed by stage and client, whether the limit is reached; if so it marks Flow_Limit_Access false
 * and writes a flow-limit response.
 */
package com.bravara.cloud.gateway.filters.pre;

import com.bravara.cloud.cache.provider.RedisTokenProvider;
import com.bravara.cloud.core.http.client.HttpResult;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.bravara.cloud.remote.SignClient;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * <p>
 * 客户端接口访问限流设置
 */
@SuppressWarnings("unchecked")
public class ClientFlowLimitFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(ClientFlowLimitFilter.class);
    private final RequestHelper helper = new RequestHelper();
    private final RedisTemplate<String, String> redisTemplate;
    private final SignClient signClient;

    public ClientFlowLimitFilter(RedisTemplate<String, String> redisTemplate, SignClient signClient) {
        this.redisTemplate = redisTemplate;
        this.signClient = signClient;
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        // Zuul runs pre filters in ascending order, so this runs after any with a lower value,
        // such as the ones that set the authority flags read below.
        return 12;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // A missing Flow_Limit_Access flag counts as true, so the filter still runs.
        return ctx.getThrowable() == null
                && ctx.get("API_KEY") != null && ctx.getBoolean("Authority_Access", false)
                && ctx.getBoolean("Flow_Limit_Access", true) && ctx.get("ACCESS_TOKEN") != null;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        log.info("Client flow limit filter >>> {}", ctx.getRequest().getRequestURL());

        // Access starts as allowed and is switched to false only when the counter reports the
        // client over its limit.
        ctx.set("Flow_Limit_Access", true);
        // The cast assumes the authentication is an OAuth2Authentication; any other type throws
        // ClassCastException.
        OAuth2Authentication authentication = (OAuth2Authentication) SecurityContextHolder.getContext().getAuthentication();
        String clientId = authentication.getOAuth2Request().getClientId();
        ctx.set("Authority_CLIENT_ID", clientId);
        // 客户端流量限制
        Optional.ofNullable(signClient.findClientDetailLimit(clientId))
                .filter(dto -> dto.getFrequency() != 0)
                .filter(dto -> dto.getLimits() != 0)
                .filter(dto -> RedisTokenProvider.builder()
                        .redisTemplate(redisTemplate)
                        .keyPrefix("clientflow:limit:")
                        .principal(ctx.get("X-Ca-Stage") + ":sign:" + clientId)
                        .frequency(dto.getFrequency())
                        .intervalUnit(dto.getIntervalUnit())
                        .limit(dto.getLimits())
                        .build().isLimit())
                .ifPresent(dto -> {
                    try {
                        // Later filters read this false flag to know the request was throttled.
                        ctx.set("Flow_Limit_Access", false);
                        helper.setResponse(HttpResult.flowLimit());
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                        // If writing the flow-limit body fails, an error response built from the
                        // exception is sent instead.
                        helper.setErrorResponse(e);
                    }
                });

        return null;
    }
}
