/*
 * Wraps one load-balanced client request in a Hystrix command whose settings come from the API and
 * the Zuul properties. It returns the backend response, or a response from the fallback provider
 * on failure or timeout.
 */
package com.bravara.cloud.gateway.filters.route.okhttp;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.netflix.hystrix.HystrixCommand;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import java.util.Objects;

import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;

import static com.bravara.cloud.gateway.filters.route.support.HystrixSetter.hystrixCommandSetter;

@Slf4j
public class OkHttpCommand extends HystrixCommand<ClientResponse> {
    private final LoadBalancer loadBalancer;
    private final FallbackProvider fallbackProvider;
    private final ClientRequest request;

    @Builder
    public OkHttpCommand(BaseApi api, ZuulProperties zuulProperties, LoadBalancer loadBalancer, FallbackProvider fallbackProvider, ClientRequest request) {
        super(hystrixCommandSetter(api, zuulProperties));
        this.loadBalancer = loadBalancer;
        this.fallbackProvider = fallbackProvider;
        this.request = request;
    }

    @Override
    protected ClientResponse run() throws Exception {
        log.info("{} request for {}", request.method(), request.path());
        ClientResponse response = loadBalancer.execute(request);
        // If Hystrix has already timed this execution out, the caller gets the fallback instead,
        // so the late response is closed to free its resources.
        if (isResponseTimedOut() && Objects.nonNull(response)) {
            response.close();
        }
        return response;
    }

    @Override
    protected ClientResponse getFallback() {
        log.warn("Get fallback for {}", request.path());
        // The fallback provider gets the request path and the exception Hystrix recorded for the
        // failed execution.
        return fallbackProvider.fallbackResponse(request.path(), getExecutionException());
    }
}
