package com.bravara.cloud.testapp;

import com.bravara.cloud.config.datasource.dynamic.EnableDynamicDataSource;
import com.bravara.cloud.config.redis.EnableRedisAutoConfiguration;
import com.bravara.cloud.data.jpa.repository.MyRepositoryImpl;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * A service as the shared module's users build one: dynamic datasource, Redis cache annotations
 * and JPA repositories on MyRepositoryImpl.
 */
@SpringBootApplication
@EnableDynamicDataSource
@EnableRedisAutoConfiguration
@EnableJpaRepositories(repositoryBaseClass = MyRepositoryImpl.class)
public class TestApplication {
}
