/*
 * Actuator endpoint "consulwatch": reading returns the services registered with the local Consul
 * agent, and writing deregisters each instance of those services with a check that is not passing,
 * then returns the list again.
 */
package com.bravara.cloud.gateway.filters;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.agent.model.Service;
import com.ecwid.consul.v1.health.model.Check;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.WriteOperation;
import org.springframework.util.StringUtils;

@Endpoint(id = "consulwatch")
public class ConsulWatchEndpoint {
    private static final Logger log = LoggerFactory.getLogger(ConsulWatchEndpoint.class);

    /**
     * Agent port used for every node, defaulting to 9500 when the property is unset.
     */
    @Value("${spring.cloud.consul.port:9500}")
    private Integer port;
    private ConsulClient consul;

    public ConsulWatchEndpoint(ConsulClient consul) {
        this.consul = consul;
    }

    @ReadOperation
    private Map<String, Service> invoke() {
        return consul.getAgentServices().getValue();
    }

    @WriteOperation
    public Object reset() {
        // onlyPassing is false so failing instances are included in the health entries.
        consul.getAgentServices().getValue().forEach((key, value) ->
                consul.getHealthServices(value.getService(), false, QueryParams.DEFAULT)
                        .getValue().forEach(service -> {
                    // Deregistration goes to the agent on the instance's own node, so a client is
                    // built from that node's address.
                    ConsulClient client = new ConsulClient(service.getNode().getAddress(), port);
                    service.getChecks().stream()
                            .filter(check -> StringUtils.hasText(check.getServiceId()))
                            .filter(check -> check.getStatus() != Check.CheckStatus.PASSING)
                            .forEach(check -> {
                                log.debug("Deregister {} service instance {}", check.getStatus(), check.getServiceId());
                                client.agentServiceDeregister(check.getServiceId());
                            });
                }));
        return invoke();
    }
}
