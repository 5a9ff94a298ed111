/*
 * Runtime type annotation naming a plugin by a required value, with optional group, loadOnStartup
 * (default true) and order (default 0).
 */
package com.bravara.cloud.plugin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {

    String value();

    String group() default "";

    boolean loadOnStartup() default true;

    int order() default 0;
}
