package com.bravara.cloud.gateway;

import com.bravara.cloud.BravaraCloudApplication;
import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.core.loadbalancer.RibbonLoadBalancer;
import com.bravara.cloud.gateway.config.GatewayConfiguration;
import com.bravara.cloud.gateway.config.RibbonConfiguration;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Import;

/**
 * 网关应用: Zuul proxy, RPC (the IApiRoute provider), Ribbon defaults, the web MVC setup and the gateway's
 * filters, locator and endpoints (GatewayConfiguration).
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@BravaraCloudApplication
@EnableZuulProxy
@EnableRpcAutoConfiguration
@RibbonClients(defaultConfiguration = RibbonConfiguration.class)
@Import({WebMvcAutoConfiguration.class, RibbonLoadBalancer.class, GatewayConfiguration.class})
public @interface GatewayApplication {
}
