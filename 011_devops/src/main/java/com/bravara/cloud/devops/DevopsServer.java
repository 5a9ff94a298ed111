/*
 * Boots the DevOps Spring application and passes the started context to TerminalSocket.
 */
package com.bravara.cloud.devops;

import com.bravara.cloud.devops.socket.TerminalSocket;

import org.springframework.boot.SpringApplication;

/**
 * DevOps服务启动类
 */
@DevopsApplication
public class DevopsServer {
    public static void main(String[] args) {
        TerminalSocket.setApplicationContext(SpringApplication.run(DevopsServer.class, args));
    }
}
