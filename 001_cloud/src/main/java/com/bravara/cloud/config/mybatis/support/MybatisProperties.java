/*
 * Holds MyBatis settings bound from properties under the spring.mybatis prefix, with Lombok
 * generating accessors, equals and toString. Besides plain values it carries a nested MyBatis
 * Configuration. It also has a helper that expands the configured mapper location patterns into
 * concrete resources for a session factory to load.
 */
package com.bravara.cloud.config.mybatis.support;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Data;
import lombok.ToString;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

@ConfigurationProperties(prefix = MybatisProperties.MYBATIS_PREFIX)
@Data
@ToString
public class MybatisProperties {
	public static final String MYBATIS_PREFIX = "spring.mybatis";

	private String configLocation;
	private String[] mapperLocations;
	private String typeAliasesPackage;
	private String typeHandlersPackage;
	/**
	 * Defaults to false when the property is not set.
	 */
	private boolean checkConfigLocation = false;
	private ExecutorType executorType;
	private Properties configurationProperties;

	/**
	 * Marks the nested MyBatis Configuration so its own setters bind from
	 * spring.mybatis.configuration.* keys.
	 */
	@NestedConfigurationProperty
	private Configuration configuration;

	public Resource[] resolveMapperLocations() {
		ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
		List<Resource> resources = new ArrayList<Resource>();
		if (this.mapperLocations != null) {
			for (String mapperLocation : this.mapperLocations) {
				try {
					Resource[] mappers = resourceResolver.getResources(mapperLocation);
					resources.addAll(Lists.newArrayList(mappers));
				} catch (IOException e) {
					// ignore
				}
			}
		}
		// Sizing the target array exactly lets toArray fill it in place instead of allocating a
		// second one.
		return resources.toArray(new Resource[resources.size()]);
	}
}
