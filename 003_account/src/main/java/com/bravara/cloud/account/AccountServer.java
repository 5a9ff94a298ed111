/*
 * Starts the account service via SpringApplication.run, with this @AccountApplication class as the
 * source.
 */
package com.bravara.cloud.account;

import org.springframework.boot.SpringApplication;

/**
 * 账户服务启动类
 */
@AccountApplication
public class AccountServer {
    public static void main(String[] args) {
        SpringApplication.run(AccountServer.class, args);
    }
}
