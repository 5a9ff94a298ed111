/*
 * Runs a batch of collapsed client requests as one Hystrix command: each request goes through the
 * load balancer in turn, and the responses come back as a list. The Hystrix settings come from the
 * API and the Zuul properties through a shared setter helper. If the batch fails or times out, the
 * fallback builds one fallback response for each collapsed request instead.
 */
package com.bravara.cloud.gateway.filters.route.okhttp;

import com.bravara.cloud.core.loadbalancer.LoadBalancer;
import com.bravara.cloud.domain.api.BaseApi;
import com.bravara.cloud.gateway.filters.route.FallbackProvider;
import com.bravara.cloud.kit.http.ClientRequest;
import com.bravara.cloud.kit.http.ClientResponse;
import com.netflix.hystrix.HystrixCollapser.CollapsedRequest;
import com.netflix.hystrix.HystrixCommand;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;

import static com.bravara.cloud.gateway.filters.route.support.HystrixSetter.hystrixCommandSetter;
import static java.util.stream.Collectors.toList;

@Slf4j
public class OkHttpBatchCommand extends HystrixCommand<List<ClientResponse>> {
    private final LoadBalancer loadBalancer;
    private final FallbackProvider fallbackProvider;
    /**
     * The iteration order of this collection sets the order of both the run list and the fallback
     * list.
     */
    private final Collection<CollapsedRequest<ClientResponse, ClientRequest>> requests;

    @Builder
    public OkHttpBatchCommand(BaseApi api, ZuulProperties zuulProperties, LoadBalancer loadBalancer, FallbackProvider fallbackProvider,
                              Collection<CollapsedRequest<ClientResponse, ClientRequest>> requests) {
        super(hystrixCommandSetter(api, zuulProperties));
        this.loadBalancer = loadBalancer;
        this.fallbackProvider = fallbackProvider;
        this.requests = requests;
    }

    @Override
    protected List<ClientResponse> run() {
        return requests.stream()
                .map(CollapsedRequest::getArgument)
                .peek(request -> log.info("{} request for {}", request.method(), request.path()))
                .map(loadBalancer::execute)
                .peek(response -> {
                    // After a Hystrix timeout the run result is thrown away in favour of the
                    // fallback, so a late response is closed to release its resources, though it
                    // still stays in the list.
                    if (isResponseTimedOut() && Objects.nonNull(response)) {
                        try {
                            response.close();
                        } catch (IOException ioe) {
                            // Wrapping the IOException makes run fail, which sends Hystrix to
                            // getFallback for the whole batch.
                            throw new RuntimeException(ioe);
                        }
                    }
                })
                .collect(toList());
    }

    @Override
    protected List<ClientResponse> getFallback() {
        return requests.stream()
                .peek(request -> log.warn("Get fallback for {}", request.getArgument().path()))
                .map(request -> fallbackProvider.fallbackResponse(request.getArgument().path(), getExecutionException()))
                .collect(toList());
    }
}
