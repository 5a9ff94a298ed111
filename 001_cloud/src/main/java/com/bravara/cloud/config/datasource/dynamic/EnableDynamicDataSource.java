/*
 * Placing this runtime annotation on a configuration type makes Spring import DataSourceRegister,
 * which builds the configured pools and registers the routing data source bean.
 */
package com.bravara.cloud.config.datasource.dynamic;

import com.bravara.cloud.config.datasource.dynamic.support.DataSourceRegister;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(DataSourceRegister.class)
public @interface EnableDynamicDataSource {

}
