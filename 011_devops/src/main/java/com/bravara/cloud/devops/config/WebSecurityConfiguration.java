/*
 * Turns on resource-server protection and relaxes two web defaults for this service. It takes
 * effect only when a bean annotated with DevopsApplication exists.
 */
package com.bravara.cloud.devops.config;

import com.bravara.cloud.devops.DevopsApplication;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.EnableResourceServer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@Configuration
@ConditionalOnBean(annotation = DevopsApplication.class)
@EnableResourceServer
public class WebSecurityConfiguration extends WebSecurityConfigurerAdapter {
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Requests carry no CSRF token check, and dropping the X-Frame-Options header lets other
        // pages embed these responses in frames.
        http.csrf().disable()
                .headers().frameOptions().disable();
    }
}
