/*
 * Abstract server-side base. A subclass must assign registryService before the
 * setApplicationContext here runs, because that method registers every bean annotated with
 * RpcService under the name from RegistryUtil.getServiceName. Spring then calls
 * afterPropertiesSet. If registry settings exist, it starts the protocol's server on the registry
 * port and, when http is on, a Jetty server on the http port, both using the configured
 * serializer. destroy stops both servers and, when the registry is enabled, the registry service.
 */
package com.bravara.cloud.rpc.config;

import com.bravara.cloud.kit.serialize.Serializer;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.rpc.config.annotation.RpcService;
import com.bravara.cloud.rpc.config.properties.RpcProperties;
import com.bravara.cloud.rpc.core.common.Protocol;
import com.bravara.cloud.rpc.core.common.server.IServer;
import com.bravara.cloud.rpc.registry.RegistryService;
import com.bravara.cloud.rpc.util.RegistryUtil;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Description: 服务端配置类 <br>
 */
@ConditionalOnBean(annotation = EnableRpcAutoConfiguration.class)
@ConditionalOnClass(RpcService.class)
public abstract class ServiceAutoConfiguration extends RpcAutoConfiguration implements ApplicationContextAware, InitializingBean, DisposableBean {
    /**
     * Bean name under which subclasses register their registry service definition.
     */
    protected static final String REGISTRY_SERVICE = "registryService";

    protected RegistryService registryService;
    private IServer server;
    private IServer httpServer;

    // Register beans annotated with RpcService to the registry service
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // registryService is null here unless the subclass set it first.
        // ConsulServiceAutoConfiguration assigns it before calling this method.
        applicationContext.getBeansWithAnnotation(RpcService.class).values()
                .forEach(bean -> registryService.register(RegistryUtil.getServiceName(bean), bean));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        RpcProperties.Registry registry = rpcProperties.getRegistry();
        if (registry != null) {
            // Start request listener
            Serializer serializer = rpcProperties.getSerializer().serializer;
            // The protocol's server class must have a public no-arg constructor, since
            // Class.newInstance is used.
            server = rpcProperties.getProtocol().serverClass.newInstance();
            server.start(registry.getPort(), serializer);

            // Start http listener
            if (registry.isHttp()) {
                // The HTTP listener is always Jetty, whichever protocol serves the main port.
                httpServer = Protocol.JETTY.serverClass.newInstance();
                httpServer.start(registry.getHttpPort(), serializer);
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        RpcProperties.Registry registry = rpcProperties.getRegistry();
        if (registry != null) {
            // The null checks cover a server that was never started, such as when
            // afterPropertiesSet failed part-way.
            if (server != null) server.destroy();
            if (httpServer != null && registry.isHttp()) httpServer.destroy();
            // The registry service is destroyed only when registration is enabled in the settings.
            if (registry.isEnable()) registryService.destroy();
        }
    }
}
