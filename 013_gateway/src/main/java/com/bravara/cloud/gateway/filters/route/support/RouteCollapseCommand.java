/*
 * A Hystrix collapser batches ClientRequests that share an API's sn. createCommand passes each
 * batch to an OkHttpBatchCommand. mapResponseToRequests hands the returned list back to the
 * waiting requests by position and tags each response with a key from
 * AbstractRouteFactory.makeResponseKey. The nested builder only gathers the five constructor
 * arguments without checking them.
 */
package com.bravara.cloud.gateway.filters.route.support;

import com.bravara.cloud.constants.HystrixConstants;
import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.gateway.filters.route.okhttp.OkHttpBatchCommand;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.netflix.hystrix.HystrixCollapser;
import com.netflix.hystrix.HystrixCollapserKey;
import com.netflix.hystrix.HystrixCollapserProperties;
import com.netflix.hystrix.HystrixCommand;

import java.util.Collection;
import java.util.List;

import org.slf4j.helpers.MessageFormatter;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;

/**
 * <pre>
 * Description : 合并发送http请求
 * 将一段时间内提交的单个请求收集起来，交给批量 HystrixCommand 一次执行，再把结果按顺序分配给各个请求。
 * </pre>
 */
public class RouteCollapseCommand extends HystrixCollapser<List<ClientResponse>, ClientResponse, ClientRequest> {
    /**
     * Its constructor is package-private, so code outside this package obtains one through
     * RouteCollapseCommand.builder().
     */
    public static class RouteCollapseCommandBuilder {
        private BaseApi api;
        private ZuulProperties zuulProperties;
        private LoadBalancer loadBalancer;
        private FallbackProvider fallbackProvider;
        private ClientRequest request;

        RouteCollapseCommandBuilder() {
        }

        public RouteCollapseCommandBuilder api(BaseApi api) {
            this.api = api;
            return this;
        }

        public RouteCollapseCommandBuilder zuulProperties(ZuulProperties zuulProperties) {
            this.zuulProperties = zuulProperties;
            return this;
        }

        public RouteCollapseCommandBuilder loadBalancer(LoadBalancer loadBalancer) {
            this.loadBalancer = loadBalancer;
            return this;
        }

        public RouteCollapseCommandBuilder fallbackProvider(FallbackProvider fallbackProvider) {
            this.fallbackProvider = fallbackProvider;
            return this;
        }

        public RouteCollapseCommandBuilder request(ClientRequest request) {
            this.request = request;
            return this;
        }

        public RouteCollapseCommand build() {
            return new RouteCollapseCommand(api, zuulProperties, loadBalancer, fallbackProvider, request);
        }

        @Override
        public String toString() {
            return "RouteCollapseCommand.RouteCollapseCommandBuilder(api=" + this.api + ", zuulProperties=" + this.zuulProperties + ", loadBalancer=" + this.loadBalancer + ", fallbackProvider=" + this.fallbackProvider + ", request=" + this.request + ")";
        }
    }

    private static final String ERROR_MSG = "Failed to map all collapsed requests to response. The expected contract has not been respected.";
    /**
     * Filled in by MessageFormatter with the collapser key, request count and response count, in
     * that order.
     */
    private static final String ERROR_MSF_TEMPLATE = "Collapse key: '{}', requests size: '{}', response size: '{}'";

    private final BaseApi api;
    private final ZuulProperties zuulProperties;
    private final LoadBalancer loadBalancer;
    private final FallbackProvider fallbackProvider;
    private final ClientRequest request;

    public RouteCollapseCommand(BaseApi api, ZuulProperties zuulProperties, LoadBalancer loadBalancer, FallbackProvider fallbackProvider, ClientRequest request) {
        // The collapser key is the API's sn, so requests are batched per API, with the timer delay
        // and batch size taken from shared constants. A null api throws here.
        super(Setter.withCollapserKey(HystrixCollapserKey.Factory.asKey(api.getSn()))
                .andCollapserPropertiesDefaults(HystrixCollapserProperties.Setter()
                        .withTimerDelayInMilliseconds(HystrixConstants.collapserTimerDelayInMilliseconds)
                        .withMaxRequestsInBatch(HystrixConstants.collapserMaxRequestsInBatch)
                        .withRequestCacheEnabled(true)));

        this.api = api;
        this.zuulProperties = zuulProperties;
        this.fallbackProvider = fallbackProvider;
        this.loadBalancer = loadBalancer;
        this.request = request;
    }

    @Override
    public ClientRequest getRequestArgument() {
        // The single request this collapser instance contributes to a batch.
        return request;
    }

    @Override
    protected HystrixCommand<List<ClientResponse>> createCommand(Collection<CollapsedRequest<ClientResponse, ClientRequest>> requests) {
        // A new batch command is built for every batch, sharing this collapser's api, load
        // balancer and fallback provider.
        return OkHttpBatchCommand.builder()
                .api(api)
                .zuulProperties(zuulProperties)
                .loadBalancer(loadBalancer)
                .fallbackProvider(fallbackProvider)
                .requests(requests)
                .build();
    }

    @Override
    protected void mapResponseToRequests(List<ClientResponse> response, Collection<CollapsedRequest<ClientResponse, ClientRequest>> requests) {
        // Too few responses is rejected, but extras are tolerated: 3 requests with 2 responses
        // throws, while 3 with 4 leaves the fourth unused.
        if (response.size() < requests.size()) {
            throw new RuntimeException(createMessage(response, requests));
        }
        int count = 0;
        for (CollapsedRequest<ClientResponse, ClientRequest> request : requests) {
            // Pairing is purely positional, so the batch command must return responses in the same
            // order as it iterates the requests.
            request.setResponse(response.get(count++).setResponseKey(AbstractRouteFactory.makeResponseKey(request.getArgument())));
        }
    }

    private String createMessage(List<ClientResponse> response, Collection<CollapsedRequest<ClientResponse, ClientRequest>> requests) {
        // This will only happen when requests haven't been correctly mapped to responses
        return ERROR_MSG + MessageFormatter.arrayFormat(ERROR_MSF_TEMPLATE, new Object[]{getCollapserKey().name(), requests.size(), response.size()}).getMessage();
    }

    public static RouteCollapseCommandBuilder builder() {
        return new RouteCollapseCommandBuilder();
    }
}
