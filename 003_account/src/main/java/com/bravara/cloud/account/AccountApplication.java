package com.bravara.cloud.account;

import com.bravara.cloud.BravaraCloudApplication;
import com.bravara.cloud.core.annotation.WebMvcAutoConfiguration;
import com.bravara.cloud.data.jpa.repository.MyRepositoryImpl;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Putting this on the application class scans account entities, builds JPA repositories on
 * MyRepositoryImpl and imports the web MVC setup. WebSecurityConfiguration is only active when a
 * bean carries this annotation.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@EntityScan("com.bravara.cloud.domain.account")
@EnableJpaRepositories(repositoryBaseClass = MyRepositoryImpl.class)
@Import({WebMvcAutoConfiguration.class})
@BravaraCloudApplication
public @interface AccountApplication {
}
