/*
 * Starts the admin console as a Spring Boot application through @AdminApplication.
 */
package com.bravara.cloud.admin;

import org.springframework.boot.SpringApplication;

/**
 * 管理控制台启动类
 */
@AdminApplication
public class AdminServer {
    public static void main(String[] args) {
        SpringApplication.run(AdminServer.class, args);
    }
}
