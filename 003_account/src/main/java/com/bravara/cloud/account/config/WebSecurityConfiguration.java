package com.bravara.cloud.account.config;

import com.bravara.cloud.account.AccountApplication;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.EnableResourceServer;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.ResourceSecurityMatchAdapter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Active only when a bean annotated with AccountApplication exists.
 */
@Configuration
@EnableResourceServer
@ConditionalOnBean(annotation = AccountApplication.class)
public class WebSecurityConfiguration {
    // 保护请求拦截适配器
    @Bean
    @ConditionalOnMissingBean
    public ResourceSecurityMatchAdapter resourceSecurityMatchAdapter() {
        // Everything under /api/v1 needs authentication, except login paths and /api/v1/3rd.
        return new ResourceSecurityMatchAdapter()
                .setAuthorize(new String[]{"/api/v1/**"})
                .setPermitAll(new String[]{"/api/v1/**/login/**", "/api/v1/3rd/**"});
    }

    // Password加密
    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so equal passwords give different hashes. Check passwords with
        // matches(), not by comparing hashes.
        return new BCryptPasswordEncoder();
    }
}
