/*
 * Boots the gateway as a Spring Boot application from this class, with the startup banner switched
 * off.
 */
package com.bravara.cloud.gateway;

import org.springframework.boot.Banner;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * 网关服务 <br/>
 * <p/>
 */
@GatewayApplication
public class ZuulGatewayServer {

    public static void main(String[] args) {
        // Registering this class as the source lets Spring read its annotations; command-line
        // arguments pass through to run.
        new SpringApplicationBuilder()
                .bannerMode(Banner.Mode.OFF)
                .sources(ZuulGatewayServer.class)
                .run(args);
    }
}
