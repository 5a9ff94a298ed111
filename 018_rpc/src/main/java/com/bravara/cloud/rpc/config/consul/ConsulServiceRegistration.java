/*
 * Extends Spring Cloud Consul's service registry. Registering the application also registers one
 * extra Consul entry for each service name held by registryService, when the registry is enabled.
 * Each extra entry uses the local host address and the RPC port. Its id comes from
 * RegistryUtil.toRegistryId, and its health check is rewritten as a TCP check. Deregistration
 * rebuilds the same entries so their ids match.
 */
package com.bravara.cloud.rpc.config.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.NewService;
import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.util.RegistryUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.cloud.consul.serviceregistry.ConsulRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;

public class ConsulServiceRegistration extends ConsulServiceRegistry implements ServiceRegistry<ConsulRegistration> {
    private static final Logger log = LoggerFactory.getLogger(ConsulServiceRegistration.class);

    /**
     * Kept because the superclass field is not used here; newInstance needs it to build each
     * ConsulRegistration.
     */
    private final ConsulDiscoveryProperties properties;
    private final RpcProperties rpcProperties;
    private final RegistryService registryService;

    public ConsulServiceRegistration(ConsulClient client,
                                     ConsulDiscoveryProperties properties, TtlScheduler ttlScheduler,
                                     HeartbeatProperties heartbeatProperties,
                                     RpcProperties rpcProperties,
                                     RegistryService registryService) {
        super(client, properties, ttlScheduler, heartbeatProperties);
        this.properties = properties;
        this.rpcProperties = rpcProperties;
        this.registryService = registryService;
    }

    // 创建一个新的注册信息
    private ConsulRegistration newInstance(NewService service, String serviceName) {
        NewService newService = new NewService();
        // 注册实例化（防止多个rpcService服务生成相同id的服务注册）
        int port = rpcProperties.getRegistry().getPort();
        // The id uses the application's address, not the local host address set below. This keeps
        // the id the same between register and deregister even if the local lookup result changes.
        newService.setId(RegistryUtil.toRegistryId(serviceName, service.getAddress(), port));
        newService.setName(serviceName);
        try {
            // If the lookup fails, the error is logged and the application's address is used.
            newService.setAddress(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            log.error("Unknown host", e);
            newService.setAddress(service.getAddress());
        }
        // The port is the RPC registry port, not the application's port.
        newService.setPort(port);
        // The application's tags are not carried over; the entry gets the single
        // RegistryService.TAG.
        newService.setTags(Collections.singletonList(RegistryService.TAG));
        // The check instance is reused, not copied. Setting TCP and clearing HTTP on it also
        // changes the application's NewService. It may be null, in which case no check is set.
        NewService.Check check = service.getCheck();
        if (check != null) {
            check.setTcp(newService.getAddress() + ":" + newService.getPort());
            check.setHttp(null);
        }
        newService.setCheck(check);
        // The application's check list is passed on as the same object.
        newService.setChecks(service.getChecks());
        return new ConsulRegistration(newService, properties);
    }

    @Override
    public void register(ConsulRegistration reg) {
        NewService service = reg.getService();
        // Overwrites the application's own id before registering it, using the name, address and
        // registration port.
        service.setId(RegistryUtil.toRegistryId(service.getName(), service.getAddress(), reg.getPort()));
        super.register(reg);

        // register rpc service
        if (rpcProperties.getRegistry().isEnable())
            registryService.getServices().keySet().forEach(serviceName -> super.register(newInstance(service, serviceName)));
    }

    @Override
    public void deregister(ConsulRegistration reg) {
        // The application entry is removed first, using the id that register set on it.
        super.deregister(reg);

        // deregister rpc service
        if (rpcProperties.getRegistry().isEnable()) {
            NewService service = reg.getService();
            // Each entry is rebuilt only to recover its id, so deregistration reaches the entries
            // that register created.
            registryService.getServices().keySet().forEach(serviceName -> super.deregister(newInstance(service, serviceName)));
        }
    }

    @Override
    public String getStatus(ConsulRegistration registration) {
        // The cast selects String.valueOf(Object), so a null status becomes "null".
        return String.valueOf((Object) super.getStatus(registration));
    }

    /**
     * Instead of separate entries, this variant adds one tag per RPC service to the application's
     * own tags and registers the application once.
     */
    private void registerToTags(ConsulRegistration reg) {
        NewService service = reg.getService();
        service.setId(RegistryUtil.toRegistryId(service.getName(), service.getAddress(), reg.getPort()));
        registryService.getServices().keySet().stream()
                .map(key -> RegistryUtil.toRegistryName(rpcProperties.getPath(), key, rpcProperties.getRegistry().getPort()))
                .forEach(tag -> service.getTags().add(tag));
        super.register(reg);
    }
}
