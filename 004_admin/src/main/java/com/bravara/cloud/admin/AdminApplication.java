package com.bravara.cloud.admin;

import com.bravara.cloud.BravaraCloudApplication;
import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.bravara.cloud.data.jpa.repository.MyRepositoryImpl;
import com.bravara.cloud.plugin.annotation.ApplicationPluginScan;
import com.bravara.cloud.rpc.config.annotation.EnableRpcAutoConfiguration;
import com.bravara.cloud.security.oauth2.config.annotation.web.config.EnableResourceServer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableOAuth2Client;

/**
 * 管理控制台应用
 */
@BravaraCloudApplication
@ApplicationPluginScan(value = "com.bravara.cloud.admin.plugins")
@ComponentScan(
        value = {"com.bravara.cloud.remote", "com.bravara.cloud.admin"},
        excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, value = ExcludeComponentScan.class)
)
@EnableFeignClients({"com.bravara.cloud.remote"})
@EnableResourceServer
@EnableOAuth2Client
@EnableRpcAutoConfiguration
@EntityScan({"com.bravara.cloud.admin.domain", "com.bravara.cloud.domain.system"})
@EnableJpaRepositories(repositoryBaseClass = MyRepositoryImpl.class)
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AdminApplication {
}
