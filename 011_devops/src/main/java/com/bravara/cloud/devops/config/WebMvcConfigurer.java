/*
 * Maps a URL prefix onto a directory on the local disk and exposes standard WebSocket endpoints.
 * It takes effect only when some bean is annotated with DevopsApplication. Both paths are read
 * from properties when the class is created.
 */
package com.bravara.cloud.devops.config;

import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.devops.DevopsApplication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
@ConditionalOnBean(annotation = DevopsApplication.class)
@EnableConfigurationProperties(FileProperties.class)
public class WebMvcConfigurer extends WebMvcAutoConfiguration {
    @Value("${spring.http.web.resource.handler}")
    private String resourceHandler;
    @Value("${spring.http.web.resource.location}")
    private String resourceLocation;

    // 静态文件映射
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler(resourceHandler + "/**", resourceLocation + "/**")
                .addResourceLocations("file:" + resourceLocation + "/");
    }

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
