/*
 * A meta-annotation that bundles the Hystrix dashboard, JPA repositories built on MyRepositoryImpl
 * and the BravaraCloudApplication setup, so the devops configuration classes can key on a bean
 * carrying it.
 */
package com.bravara.cloud.devops;

import com.bravara.cloud.BravaraCloudApplication;
import com.bravara.cloud.data.jpa.repository.MyRepositoryImpl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.netflix.hystrix.dashboard.EnableHystrixDashboard;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@EnableHystrixDashboard
@EnableJpaRepositories(repositoryBaseClass = MyRepositoryImpl.class)
@BravaraCloudApplication
public @interface DevopsApplication {
}
