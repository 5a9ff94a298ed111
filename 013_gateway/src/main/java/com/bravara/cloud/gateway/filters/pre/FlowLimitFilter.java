/*
 * Rejects requests to a matched API with status 429 when a rate limit kept in Redis is exceeded.
 * It runs only when no error is recorded, an API matched, and the request is not a local forward.
 * Three checks run in order: a per-client limit for clients authorized for the API, a QPS limit
 * for the API's group, and a per-API limit shared by all callers. The first check that reports a
 * limit ends the evaluation.
 */
package com.bravara.cloud.gateway.filters.pre;

import com.bravara.cloud.cache.provider.RedisTokenProvider;
import com.bravara.cloud.constants.SdkConstants;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.domain.api.BaseStrategy;
import com.bravara.cloud.exception.ClientException;
import com.bravara.cloud.gateway.filters.support.GwFilterConstants;
import com.bravara.cloud.gateway.filters.support.RequestHelper;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;

/**
 * 请求前-流量控制过滤器
 */
public class FlowLimitFilter extends ZuulFilter {
    private static final Logger log = LoggerFactory.getLogger(FlowLimitFilter.class);
    private final RequestHelper helper;
    private final RedisTokenProvider redisToken;

    public FlowLimitFilter(RequestHelper helper, RedisTemplate<String, String> redisTemplate) {
        this.helper = helper;
        // All counters are kept through this provider on top of the given Redis template.
        this.redisToken = new RedisTokenProvider(redisTemplate);
    }

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return GwFilterConstants.FLOW_LIMIT_FILTER_ORDER;
    }

    @Override
    public boolean shouldFilter() {
        RequestContext ctx = RequestContext.getCurrentContext();
        // Requests that an earlier filter already failed are not counted against any limit.
        return Objects.isNull(ctx.getThrowable())
                && ctx.containsKey("apiKey")
                && !ctx.containsKey("forward.to");
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        log.debug("Flow limit filter >>> {}", request.getRequestURL());
        if (isFlowLimit((BaseApi) ctx.get("apiKey"), ctx)) {
            // Too many request
            HttpStatus status = HttpStatus.TOO_MANY_REQUESTS;
            String error = status.getReasonPhrase();
            log.debug("{} >>> {} >>> {}", request.getMethod(), request.getRequestURL(), error);
            // The rejection is recorded through the helper, and the filter still returns normally.
            helper.setResponseException(ctx, new ClientException(error), status);
        }
        return null;
    }

    /**
     * 判断接口访问流量限制
     *
     * @param api
     * @param ctx
     * @return true:超过访问限制
     */
    private boolean isFlowLimit(BaseApi api, RequestContext ctx) {
        // Keys are separated by stage, for example "flow:RELEASE:" followed by the client, group
        // or API parts.
        String keyPrefix = "flow:" + ctx.get(SdkConstants.X_CA_STAGE_HEADER) + ":";
        BaseStrategy strategy = api.getBaseStrategy();
        // The per-client check needs a client id and an authority list. One authority must equal
        // the API's stage, a colon and its sn. The key combines the client, group and API sn, and
        // uses the strategy's app limit, frequency and interval unit.
        if (Objects.nonNull(strategy)) {
            // 用户频次限制
            if (ctx.containsKey("client_id")
                    && ctx.containsKey("authorities")
                    && ((List) ctx.get("authorities")).stream().anyMatch(authority -> authority.equals(api.getStage() + ":" + api.getSn()))
                    && redisToken.isLimit(keyPrefix + ctx.get("client_id") + ":" + api.getGroupId() + ":" + api.getSn(), strategy.getAppLimit(), strategy.getFrequency(), strategy.getIntervalUnit())) {
                return true;
            }
        }

        // 分组QPS
        if (api.getGroupQps() > 0 && redisToken.isLimit(keyPrefix + api.getGroupId(), api.getGroupQps())) {
            // The group QPS check applies even when the API has no strategy, and all APIs in a
            // group share its key. A QPS of zero or less turns the check off.
            return true;
        }

        // 接口访问
        if (Objects.nonNull(strategy)) {
            // This count is shared by every caller of the API in this stage.
            return redisToken.isLimit(keyPrefix + api.getGroupId() + ":" + api.getSn(), strategy.getApiLimit(), strategy.getFrequency(), strategy.getIntervalUnit());
        }
        // With no strategy and the group QPS not exceeded, the request is allowed.
        return false;
    }
}
