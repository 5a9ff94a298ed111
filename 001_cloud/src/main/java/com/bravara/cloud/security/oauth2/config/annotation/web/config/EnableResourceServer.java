/*
 * Marker annotation for a configuration class that imports ResourceServerAutoConfiguration, so its
 * resource-server security setup is registered in the Spring context.
 */
package com.bravara.cloud.security.oauth2.config.annotation.web.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(ResourceServerAutoConfiguration.class)
public @interface EnableResourceServer {
}
