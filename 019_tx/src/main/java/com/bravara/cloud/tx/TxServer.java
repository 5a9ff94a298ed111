/*
 * Boots the transaction coordination service as a Spring Boot application with its startup banner
 * switched off, and registers an ApplicationContextHold bean in the context.
 */
package com.bravara.cloud.tx;

import com.bravara.cloud.config.annotation.ApplicationContextHold;

import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;

/**
 * <p>
 * 事务协调服务
 * </p>
 */
@RefreshScope
@SpringBootApplication
public class TxServer {
    public static void main(String[] args) {
        // The builder lets the banner mode be set before run starts the context with the given
        // arguments.
        new SpringApplicationBuilder()
                .bannerMode(Banner.Mode.OFF)
                .sources(TxServer.class)
                .run(args);
    }

    @Bean
    public ApplicationContextHold applicationContext() {
        return new ApplicationContextHold();
    }
}
