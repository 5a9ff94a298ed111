/*
 * Marker annotation for types, kept at runtime, with no members and no configuration imported
 * through it.
 */
package com.bravara.cloud.config.datasource.druid;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableDruidAutoConfiguration {

}
